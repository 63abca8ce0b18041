package com.belvetec.ang

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders
import stubs.backend.BackendServer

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
 * first sandbox, and keeps [TestBackend] and the stub out of the sandboxes, so the tests of every sandbox
 * and the app's calls reach the same server.
 */
class TestBackendConfigurer(shadowProviders: ShadowProviders) : AndroidConfigurer(shadowProviders) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquireClass(TestBackend::class.java.name).doNotAcquirePackage("stubs.backend.")
        TestBackend.server
    }
}
