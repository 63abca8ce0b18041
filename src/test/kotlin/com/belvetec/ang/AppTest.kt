package com.belvetec.ang

import android.app.Instrumentation
import androidx.work.impl.WorkManagerImpl
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import org.junit.After
import org.junit.Before
import com.google.firebase.FirebaseApp
import java.lang.reflect.Method
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Base of the tests that run the real app. [AngApplication] puts an [AdSafeInstrumentation] in front
 * of the host's Instrumentation; under Robolectric the host tracks started activities and tears the
 * app down through its own Instrumentation, so each test puts that one back after the app has started.
 * The app initialises WorkManager once a process; each test starts the app again, so each test drops it.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    @Before
    fun restoreHostInstrumentation() {
        val threadClass = Class.forName("android.app.ActivityThread")
        val thread = threadClass.getMethod("currentActivityThread").invoke(null)
        val field = threadClass.getDeclaredField("mInstrumentation").apply { isAccessible = true }
        val current = field.get(thread) as? AdSafeInstrumentation ?: return
        val original = AdSafeInstrumentation::class.java.getDeclaredField("original").apply { isAccessible = true }
        val host = original.get(current) as Instrumentation
        field.set(thread, host)
        // The receivers the app registered while it started are kept by the wrapper's shadow: they move to the host's.
        val receivers = ShadowInstrumentation::class.java.getDeclaredField("registeredReceivers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (receivers.get(Shadow.extract(host)) as MutableList<Any>).addAll(receivers.get(Shadow.extract(current)) as List<Any>)
    }

    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
        // Else initialize() hands the next test's app the instance made for this one (its database and context).
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Firebase keeps its apps per process; the next test's app starts its own from the manifest's provider. */
    @After
    fun dropFirebase() = FirebaseApp.clearInstancesForTest()

    /** Analytics limits and dedups events per process in memory; the next test's app is a new process. */
    @After
    fun endAnalyticsSession() {
        val type = OnboardingAnalyticsManager::class.java
        type.getDeclaredField("sessionEventCount").apply { isAccessible = true }.setInt(null, 0)
        for (name in listOf("sessionKeyVisible", "sessionPermissionDenied", "lastThrottledEvents")) {
            when (val state = type.getDeclaredField(name).apply { isAccessible = true }.get(null)) {
                is MutableCollection<*> -> state.clear()
                is MutableMap<*, *> -> state.clear()
            }
        }
    }
}

/**
 * Robolectric's runner, creating the manifest's content providers before the application's onCreate as
 * Android does (Robolectric leaves them out unless asked): Firebase starts from its provider.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
