package com.belvetec.ang

import android.app.Instrumentation
import androidx.work.impl.WorkManagerImpl
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the tests that run the real app. [AngApplication] puts an [AdSafeInstrumentation] in front
 * of the host's Instrumentation; under Robolectric the host tracks started activities and tears the
 * app down through its own Instrumentation, so each test puts that one back after the app has started.
 * The app initialises WorkManager once a process; each test starts the app again, so each test drops it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun restoreHostInstrumentation() {
        val threadClass = Class.forName("android.app.ActivityThread")
        val thread = threadClass.getMethod("currentActivityThread").invoke(null)
        val field = threadClass.getDeclaredField("mInstrumentation").apply { isAccessible = true }
        val current = field.get(thread) as? AdSafeInstrumentation ?: return
        val original = AdSafeInstrumentation::class.java.getDeclaredField("original").apply { isAccessible = true }
        field.set(thread, original.get(current) as Instrumentation)
    }

    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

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
