// Stand-ins for the Appodeal SDK session internals that the leftover q.kt names (g, p, A, w, v, k); the SDK is not served.
package com.appodeal.ads.utils.session

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import kotlin.coroutines.Continuation

internal interface g {
    fun a(): Long
    fun a(jsonObject: JSONObject)
    fun b()
    fun c(): Long
    fun d()
    fun e(): Long
    fun f(): Long
    fun g()
}

/** Storage wrapper. */
internal class w(val a: com.appodeal.ads.storage.A)

/** Session cache: the last session data handed in, and a reset. */
internal class A(val b: w) {
    private var data = JSONObject()
    fun a(jsonObject: JSONObject) {
        data = jsonObject
    }
    fun d() {
        data = JSONObject()
    }
}

/** Timer running in the given scope. */
internal class v(val a: CoroutineScope)

/**
 * Session state: started at creation, counted on each start (b), ended at g. In q.kt the last
 * argument, written `d()`, resolves to q's own d(), so it arrives as Unit.
 */
internal class p(
    val c: CoroutineScope,
    val b: com.appodeal.ads.context.g,
    val a: A,
    private val timer: v,
    private val clock: Unit,
) {
    var h: Job? = null
    private var startedAt = SystemClock.elapsedRealtime()
    private var sessions = 1L
    private var endedAt = 0L

    fun a(): Long = SystemClock.elapsedRealtime() - startedAt
    fun b() {
        startedAt = SystemClock.elapsedRealtime()
        sessions++
    }
    fun c(): Long = sessions
    fun d() {
        endedAt = 0L
    }
    fun e(): Long = startedAt
    fun f(): Long = endedAt
    fun g() {
        endedAt = SystemClock.elapsedRealtime()
        h?.cancel()
    }
}

/** The block q.h launches: it starts a new session. */
internal class k(private val session: p, completion: Continuation<Unit>?) :
    (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        session.b()
        return Unit
    }
}
