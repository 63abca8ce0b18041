/*
 * Singleton that implements g by handing its work to one p instance, which is built once when the
 * object is first accessed. The overridden methods forward to that instance, while h also replaces
 * a coroutine job stored on it.
 */
package com.appodeal.ads.utils.session

import com.appodeal.ads.modules.common.internal.context.ActivityProvider
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object q : g {

    val a: p = run {
        val engineScope = CoroutineScope(Dispatchers.Default + CoroutineName("ApdSessionManager"))
        val lifecycle = com.appodeal.ads.context.g
        val cache = A(w(com.appodeal.ads.storage.A))
        val timer = v(engineScope)
        val clock = d()
        p(engineScope, lifecycle, cache, timer, clock)
    }

    override fun a(): Long {
        return a.a()
    }

    @Suppress("UNCHECKED_CAST")
    fun h() {
        a.a.d()
        // Cancel the running job and start a new one
        a.h?.cancel()
        // Cancelling the old job before assigning the new one means a.h only ever holds the latest
        // launch, so repeated h calls do not leave earlier jobs running.
        a.h = a.c.launch(block = k(a, null) as suspend CoroutineScope.() -> Unit)
    }

    fun a(lifecycleCallback: ActivityProvider.LifecycleCallback) {
        a.b.a(lifecycleCallback)
    }

    override fun a(jsonObject: JSONObject) {
        a.a.a(jsonObject)
    }

    override fun b() {
        a.b()
    }

    override fun c() = a.c()

    override fun d() {
        a.d()
    }

    override fun e() = a.e()

    override fun f() = a.f()

    override fun g() {
        a.g()
    }
}
