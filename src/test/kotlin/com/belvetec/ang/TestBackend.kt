package com.belvetec.ang

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders
import stubs.backend.BackendServer
import stubs.backend.long
import stubs.backend.str

/**
 * The stub backend of the tests: one per JVM on a free loopback port, with `ang.backend.url` set to
 * it before any sandbox (and so its application and `AppConfig`) starts.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start(0).also { System.setProperty("ang.backend.url", it.baseUrl) }
    }
}

/**
 * Robolectric's class-loading setup, found through META-INF/services. It starts [TestBackend] before the
 * first sandbox, and keeps [TestBackend], [markPaid] and the stub out of the sandboxes, so the tests of
 * every sandbox and the app's calls reach the same server.
 */
class TestBackendConfigurer(shadowProviders: ShadowProviders) : AndroidConfigurer(shadowProviders) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquireClass(TestBackend::class.java.name).doNotAcquireClass(TestBackend::class.java.name + "Kt")
            .doNotAcquirePackage("stubs.backend.")
        TestBackend.server
    }
}

/**
 * The payment provider's confirmation, which only the tests give: extends or creates the key and tells the
 * user's event stream.
 */
fun BackendServer.markPaid(paymentId: String): Unit = state {
    val payment = payments[paymentId] ?: error("No payment $paymentId")
    if (payment.paid) return@state
    val user = users.getValue(payment.userId)
    val plan = plans().firstOrNull { it.planId == payment.planId }
    if (plan == null) {
        user.balance += payment.amount
    } else {
        val days = plan.long("duration_days")?.takeIf { it > 0 } ?: (plan.long("months") ?: 1) * 30
        val key = if (payment.action == "extend") keys.getValue(payment.keyId!!).also { extend(it, days) }
        else newKey(user, plan.str("host_name") ?: trialHost, days)
        if (payment.method == "subscription") {
            key.autorenewId = "ar_${payment.id}"
            key.autorenewStatus = "SUBSCRIPTION_ACTIVATED"
        }
        payment.resultKeyId = key.id
    }
    payment.promoCode?.let { code -> promos[code]?.takeIf { it.ownerId != null }?.used = true }
    // The first payment of an invited user rewards the inviter.
    if (!user.paidOnce) user.referredBy?.let { users[it] }?.let { inviter ->
        val days = referral.long("referrer_reward_days") ?: referral.long("reward_days") ?: 0
        keysOf(inviter).maxByOrNull { it.expiresAt }?.let { key ->
            extend(key, days)
            emit(inviter.id, "system_subscription_extended", mapOf("key_id" to key.id, "days_added" to days))
        }
    }
    user.paidOnce = true
    payment.paid = true
    emit(user.id, "payment_success", mapOf("payment_id" to payment.id, "key_id" to payment.resultKeyId, "action" to payment.action))
}
