/*
 * Runs one rewarded-video request at a time against the Appodeal SDK, from lazy SDK initialization
 * through caching and showing to reporting the outcome to an AppodealRewardCallbacks listener.
 * showAd, prepareRewardedVideo and showLoaded re-post themselves to the main thread, and the SDK
 * callbacks hop there before touching shared state. showAd arms a request (listener, weak activity
 * reference, generation counter, start time) and schedules a watchdog. It then queues an action
 * that runs once initialization has finished. SDK callbacks then drive the loaded notification,
 * the swallowed-failure retries, or the final reward or close outcome. clearActiveRequest ends a
 * request, and delayed tasks that are still posted notice this through a null listener or a
 * changed generation.
 */
package com.belvetec.ang.handler

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Because this is a singleton, a new showAd overwrites the listener of any request still in flight
 * without notifying it.
 */
object AppodealManager {
    private const val TAG = "AppodealManager"
    private const val PLACEMENT_BONUS_REWARD = "bonus_reward"
    private const val ACTIVE_SHOW_MAX_WAIT_MS = 25_000L
    private const val ACTIVE_SHOW_RETRY_DELAY_MS = 2_000L
    private const val BACKGROUND_CACHE_COOLDOWN_MS = 15_000L

    private var initialized = false
    /**
     * True only between the Appodeal.initialize call and its finish callback, so later callers
     * queue instead of starting a second initialization.
     */
    private var initializing = false
    /**
     * Ready actions are queued while initialization is pending and drained in order once it
     * finishes. They are dropped by cancel() or when initialize throws.
     */
    private val pendingReadyActions = mutableListOf<() -> Unit>()
    /**
     * Bound to the main looper, it serves both the thread hops and the delayed watchdog and retry
     * tasks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A null listener means no request is active. SDK callbacks, the watchdog and retries all
     * check this before acting.
     */
    private var pendingCallbacks: AppodealRewardCallbacks? = null
    /**
     * The reference is weak so that a waiting request does not keep a closed activity alive.
     * Retries check that the activity is still alive before going on.
     */
    private var pendingAdActivity: WeakReference<Activity>? = null
    private var rewardGranted = false
    /**
     * This is set on the first initializeIfNeeded call, so until then log only writes to logcat.
     */
    private var appContext: Context? = null

    // Diagnostic timestamps (millis since epoch)
    private var initStartedAt = 0L
    private var initFinishedAt = 0L
    /**
     * This also drives the background cooldown in cacheRewarded.
     */
    private var lastCacheRequestAt = 0L
    private var lastLoadedAt = 0L
    private var lastShownAt = 0L
    /**
     * clearActiveRequest does not reset this, so diagnostics report the most recent failure across
     * requests.
     */
    private var lastFailureType = ""
    /**
     * Holds zero when no request is active; otherwise it is the base for every elapsed-time check.
     */
    private var activeShowStartedAt = 0L
    /**
     * Increased by each showAd. Delayed tasks capture it and do nothing once a newer request has
     * started.
     */
    private var activeRequestGeneration = 0L
    /**
     * This makes onAdLoaded fire at most once per request, and it also stops the watchdog from
     * failing a request that has loaded.
     */
    private var activeAdLoadedDispatched = false
    /**
     * Keeps at most one delayed retry pending per request.
     */
    private var activeRetryScheduled = false

    private fun log(msg: String) {
        Log.d(TAG, msg)
        try {
            val ctx = appContext ?: return
            // A new formatter is built per call because SimpleDateFormat is not thread-safe, and
            // the click callback logs off the main thread.
            val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            val logFile = File(ctx.getExternalFilesDir(null), "appodeal_debug.txt")
            // Clear the log once it grows beyond 256KB
            if (logFile.length() > 256 * 1024) logFile.writeText("")
            logFile.appendText("[$ts] $msg\n")
        } catch (_: Throwable) {}
    }

    /**
     * The SDK may call these on any thread, so every handler except the click log moves onto the
     * main thread before reading or changing state.
     */
    private val rewardedCallbacks = object : RewardedVideoCallbacks {
        override fun onRewardedVideoLoaded(isPrecache: Boolean) {
            runOnMain {
                lastLoadedAt = System.currentTimeMillis()
                log("onRewardedVideoLoaded isPrecache=$isPrecache")
                // With no active request, such as a precache from prepareRewardedVideo, only the
                // timestamp is recorded.
                dispatchAdLoadedIfNeeded()
            }
        }
        override fun onRewardedVideoFailedToLoad() {
            runOnMain {
                lastFailureType = "sdk_load_failed"
                log("onRewardedVideoFailedToLoad")
                handleActiveLoadFailure("load_failed")
            }
        }
        override fun onRewardedVideoShown() {
            runOnMain {
                lastShownAt = System.currentTimeMillis()
                log("onRewardedVideoShown")
                pendingCallbacks?.onAdShown()
            }
        }
        override fun onRewardedVideoShowFailed() {
            runOnMain {
                lastFailureType = "sdk_show_failed"
                log("onRewardedVideoShowFailed")
                handleActiveLoadFailure("show_failed")
            }
        }
        override fun onRewardedVideoClicked() { log("onRewardedVideoClicked") }
        override fun onRewardedVideoFinished(amount: Double, currency: String) {
            runOnMain {
                log("onRewardedVideoFinished amount=$amount currency=$currency")
                // Only the flag is set here; the listener hears about the reward when the ad
                // closes.
                rewardGranted = true
            }
        }
        override fun onRewardedVideoClosed(finished: Boolean) {
            runOnMain {
                log("onRewardedVideoClosed finished=$finished rewardGranted=$rewardGranted")
                // The listener and flag are captured first because clearActiveRequest nulls both.
                // Clearing before notifying means a listener that calls showAd again starts from
                // fresh state that is not wiped afterwards.
                val callbacks = pendingCallbacks
                val shouldReward = rewardGranted
                clearActiveRequest()
                rewardGranted = false

                // Either signal counts as a reward. For example, finished=false with
                // rewardGranted=true still calls onRewarded.
                if (shouldReward || finished) {
                    callbacks?.onRewarded()
                } else {
                    callbacks?.onAdClosed()
                }
            }
        }
        override fun onRewardedVideoExpired() {
            runOnMain {
                lastFailureType = "sdk_expired"
                log("onRewardedVideoExpired")
                handleActiveLoadFailure("expired")
            }
        }
    }

    /**
     * Only the first caller starts the SDK. Later callers either run onReady at once, when
     * initialized, or join the queue. Exceptions thrown by onReady are handled in runReadyAction.
     */
    private fun initializeIfNeeded(
        activity: Activity,
        onReady: () -> Unit = {}
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMain { initializeIfNeeded(activity, onReady) }
            return
        }

        appContext = activity.applicationContext

        if (initialized) {
            runReadyAction(onReady)
            return
        }

        // The action is queued before the initializing check so that callers arriving
        // mid-initialization are still run when it finishes.
        pendingReadyActions += onReady

        if (initializing) {
            log("initializeIfNeeded skipped: already initializing")
            return
        }

        initializing = true
        initStartedAt = System.currentTimeMillis()
        log("initializeIfNeeded called")
        try {
            // The debug file is deleted when an initialization attempt starts, so it covers only
            // the current session.
            File(activity.getExternalFilesDir(null), "appodeal_debug.txt").also { if (it.exists()) it.delete() }
        } catch (_: Throwable) {}
        try {
            Appodeal.setRewardedVideoCallbacks(rewardedCallbacks)
            Appodeal.initialize(
                activity,
                "YOUR_APPODEAL_APP_KEY",
                Appodeal.REWARDED_VIDEO,
                object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError>?) {
                        runOnMain {
                            initializing = false
                            // The flag is set even when errors are reported; the errors are only
                            // logged.
                            initialized = true
                            initFinishedAt = System.currentTimeMillis()
                            val errPart = errors?.joinToString { it.message ?: "?" } ?: "none"
                            log("onInitializationFinished errors=$errPart isLoaded=${Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)}")
                            // The list is copied before clearing so that an action calling
                            // cancel() does not disturb the iteration.
                            val actions = pendingReadyActions.toList()
                            pendingReadyActions.clear()
                            actions.forEach(::runReadyAction)
                        }
                    }
                }
            )
        } catch (t: Throwable) {
            // A synchronous failure resets the state so that a later call can try again. The
            // exception is rethrown to showAd or prepareRewardedVideo, which catch it.
            initializing = false
            pendingReadyActions.clear()
            throw t
        }
    }

    /**
     * On the main thread the action runs inline, so a main-thread caller sees its effects before
     * this returns.
     */
    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Any exception from a ready action fails the active request, if there is one.
     */
    private fun runReadyAction(action: () -> Unit) {
        try {
            action()
        } catch (t: Throwable) {
            log("ready action error: ${t.message}")
            val callbacks = pendingCallbacks
            clearActiveRequest()
            callbacks?.onAdFailedToLoad()
        }
    }

    fun showAd(activity: Activity, userId: String, callbacks: AppodealRewardCallbacks) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMain { showAd(activity, userId, callbacks) }
            return
        }

        log("showAd called userId=$userId initialized=$initialized initializing=$initializing")
        pendingCallbacks = callbacks
        pendingAdActivity = WeakReference(activity)
        rewardGranted = false
        activeShowStartedAt = System.currentTimeMillis()
        activeRequestGeneration += 1L
        val requestGeneration = activeRequestGeneration
        activeAdLoadedDispatched = false
        activeRetryScheduled = false
        // Armed before initialization starts, so the 25 s limit also covers a slow or stuck init.
        // With showAd at t=0, the failure fires at t=25000 unless onAdLoaded stands dispatched
        // then (a later show failure or expiry re-arms it).
        scheduleWatchdog(requestGeneration)

        try {
            // When no ad is cached, onRewardedVideoLoaded later only sends onAdLoaded. Showing
            // that ad is left to a showLoaded call.
            initializeIfNeeded(activity) {
                Appodeal.setUserId(userId)

                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    log("Ad already loaded, showing")
                    dispatchAdLoadedIfNeeded()
                    showLoaded(activity)
                } else {
                    log("Ad not loaded, waiting for onRewardedVideoLoaded")
                    cacheRewarded(activity, force = true)
                }
            }
        } catch (t: Throwable) {
            log("showAd error: ${t.message}")
            clearActiveRequest()
            callbacks.onAdFailedToLoad()
        }
    }

    /**
     * Fires on the main thread after 25 s. It does nothing if a newer showAd has started, if
     * onAdLoaded has been sent, or if the request was cleared.
     */
    private fun scheduleWatchdog(generation: Long) {
        mainHandler.postDelayed({
            if (generation != activeRequestGeneration || activeAdLoadedDispatched) return@postDelayed
            val callbacks = pendingCallbacks ?: return@postDelayed
            log("watchdog timeout: no SDK callback within ${ACTIVE_SHOW_MAX_WAIT_MS}ms, forcing failure")
            clearActiveRequest()
            callbacks.onAdFailedToLoad()
        }, ACTIVE_SHOW_MAX_WAIT_MS)
    }

    private fun dispatchAdLoadedIfNeeded() {
        val callbacks = pendingCallbacks ?: return
        if (activeAdLoadedDispatched) {
            log("dispatchAdLoadedIfNeeded skipped: already dispatched")
            return
        }
        // Clearing the retry flag lets a later show failure or expiry schedule a fresh retry.
        activeRetryScheduled = false
        activeAdLoadedDispatched = true
        callbacks.onAdLoaded()
    }

    /**
     * Failures that arrive within the 25 s window while the activity is alive are swallowed and
     * retried every 2 s, which allows roughly 12 retries. Once the window has passed, the failure
     * reaches the listener. If the activity is gone, the request is cleared without any callback.
     * A show failure or expiry after onAdLoaded re-arms it, so the retried ad reaches the listener
     * as loaded again, or the watchdog fails the request.
     */
    private fun handleActiveLoadFailure(reason: String) {
        // With no active request, for example a background precache failing, nothing happens.
        val callbacks = pendingCallbacks ?: return
        // For a failure at 24,000 ms the elapsed time is under 25,000, so the request retries. At
        // 25,000 ms it stops and fails.
        val elapsed = (System.currentTimeMillis() - activeShowStartedAt).coerceAtLeast(0L)
        val activity = pendingAdActivity?.get()
        val shouldRetry = activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            elapsed < ACTIVE_SHOW_MAX_WAIT_MS

        if (shouldRetry && activity != null) {
            log("active load failure ignored reason=$reason elapsed=$elapsed; retrying")
            // The flag is reset so that the next successful load notifies the listener again.
            activeAdLoadedDispatched = false
            scheduleActiveRetry(activity)
            return
        }

        // The activity is alive here, so the 25 s window must have passed. If the activity is
        // gone, the request is cleared without a callback.
        val timedOut = activity != null && !activity.isFinishing && !activity.isDestroyed
        log("active load stopped reason=$reason elapsed=$elapsed activity_gone=${!timedOut} timed_out=$timedOut")
        clearActiveRequest()
        if (timedOut) {
            callbacks.onAdFailedToLoad()
        }
    }

    /**
     * Two seconds after scheduling, it checks the generation, the listener and the activity again.
     * It then either reports an ad the SDK loaded meanwhile or forces another cache request, whose
     * outcome comes back through the SDK callbacks.
     */
    private fun scheduleActiveRetry(activity: Activity) {
        if (activeRetryScheduled) {
            log("active retry skipped: already scheduled")
            return
        }
        activeRetryScheduled = true
        val generation = activeRequestGeneration
        mainHandler.postDelayed({
            // A newer showAd has already reset activeRetryScheduled, so the stale task simply
            // exits.
            if (generation != activeRequestGeneration) return@postDelayed
            activeRetryScheduled = false

            val callbacks = pendingCallbacks ?: return@postDelayed
            val currentActivity = pendingAdActivity?.get()
            val elapsed = (System.currentTimeMillis() - activeShowStartedAt).coerceAtLeast(0L)
            if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
                log("active retry stopped elapsed=$elapsed activity_gone=true")
                clearActiveRequest()
                return@postDelayed
            }

            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                log("active retry found loaded ad")
                dispatchAdLoadedIfNeeded()
            } else {
                log("active retry cache request elapsed=$elapsed")
                cacheRewarded(currentActivity, force = true)
            }
        }, ACTIVE_SHOW_RETRY_DELAY_MS)
    }

    /**
     * A background precache with no listener involved. Errors are only logged, and a non-forced
     * cache request honours the cooldown.
     */
    fun prepareRewardedVideo(activity: Activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMain { prepareRewardedVideo(activity) }
            return
        }

        log("prepareRewardedVideo called initialized=$initialized initializing=$initializing")
        try {
            initializeIfNeeded(activity) {
                if (!Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    cacheRewarded(activity, force = false)
                }
            }
        } catch (t: Throwable) {
            log("prepareRewardedVideo error: ${t.message}")
        }
    }

    /**
     * force bypasses the 15 s cooldown. A non-forced call 10 s after the previous request is
     * skipped, while one 15 s after it proceeds. Forced requests also update lastCacheRequestAt,
     * so they delay the next background cache too.
     */
    private fun cacheRewarded(activity: Activity, force: Boolean) {
        try {
            val now = System.currentTimeMillis()
            if (!force && now - lastCacheRequestAt < BACKGROUND_CACHE_COOLDOWN_MS) {
                log("cacheRewarded skipped: cooldown")
                return
            }
            lastCacheRequestAt = now
            log("cacheRewarded called force=$force")
            Appodeal.cache(activity, Appodeal.REWARDED_VIDEO)
        } catch (t: Throwable) {
            // The listener is not told about a cache error; for an active request the watchdog is
            // what ends the wait.
            log("cacheRewarded error: ${t.message}")
        }
    }

    /**
     * When no ad is loaded this returns without any callback. A placement refused by canShow fails
     * the request at once instead of waiting for the watchdog.
     */
    fun showLoaded(activity: Activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMain { showLoaded(activity) }
            return
        }

        try {
            if (!Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                log("showLoaded: ad not loaded")
                return
            }

            val canShowPlacement = canShowBonusPlacement()
            log("showLoaded: calling show() placement=$PLACEMENT_BONUS_REWARD canShowPlacement=$canShowPlacement")
            if (canShowPlacement) {
                Appodeal.show(activity, Appodeal.REWARDED_VIDEO, PLACEMENT_BONUS_REWARD)
            } else {
                log("showLoaded: placement blocked by canShow() rules, failing fast")
                val callbacks = pendingCallbacks
                clearActiveRequest()
                callbacks?.onAdFailedToLoad()
            }
        } catch (t: Throwable) {
            log("showLoaded error: ${t.message}")
            val callbacks = pendingCallbacks
            clearActiveRequest()
            callbacks?.onAdFailedToLoad()
        }
    }

    /**
     * Each SDK query is wrapped in runCatching, so a throwing SDK gives false or an absent field.
     * Timing fields appear only once their event has happened, as milliseconds before now.
     */
    @Throws(JSONException::class)
    fun adDiagnostics(phase: String): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().apply {
            put("phase", phase)
            put("failure_stage", lastFailureType)
            put("placement", PLACEMENT_BONUS_REWARD)
            put("manager_initialized", initialized)
            put("manager_initializing", initializing)
            val sdkInitialized = runCatching { Appodeal.isInitialized(Appodeal.REWARDED_VIDEO) }.getOrDefault(false)
            val adLoaded = runCatching { Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) }.getOrDefault(false)
            put("sdk_initialized", sdkInitialized)
            put("ad_loaded", adLoaded)
            val autoCacheEnabled = runCatching { Appodeal.isAutoCacheEnabled(Appodeal.REWARDED_VIDEO) }.getOrDefault(false)
            put("auto_cache_enabled", autoCacheEnabled)
            put("can_show_placement", canShowBonusPlacement())
            val predictedEcpm = runCatching { Appodeal.getPredictedEcpm(Appodeal.REWARDED_VIDEO) }.getOrNull()
            if (predictedEcpm != null) {
                put("predicted_ecpm", predictedEcpm)
            }

            if (initStartedAt > 0L) put("init_elapsed_ms", now - initStartedAt)
            if (initFinishedAt > 0L) put("since_init_finished_ms", now - initFinishedAt)
            if (lastCacheRequestAt > 0L) put("since_cache_request_ms", now - lastCacheRequestAt)
            if (lastLoadedAt > 0L) put("since_loaded_ms", now - lastLoadedAt)
            if (lastShownAt > 0L) put("since_shown_ms", now - lastShownAt)
            if (activeShowStartedAt > 0L) put("active_show_wait_ms", now - activeShowStartedAt)
        }
    }

    /**
     * Any exception counts as not showable, which makes showLoaded fail fast.
     */
    private fun canShowBonusPlacement(): Boolean {
        return try {
            Appodeal.canShow(Appodeal.REWARDED_VIDEO, PLACEMENT_BONUS_REWARD)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Unlike cancelAdRequest, this also drops queued ready actions, so a show or precache still
     * waiting on initialization never runs.
     */
    fun cancel() {
        log("cancel() called")
        cancelAdRequest()
        pendingReadyActions.clear()
    }

    /**
     * Queued ready actions are kept here and still run when initialization finishes.
     */
    fun cancelAdRequest() {
        log("cancelAdRequest() called")
        clearActiveRequest()
    }

    /**
     * The generation is left unchanged and posted tasks are not removed. The watchdog and retries
     * exit because the listener is now null. The diagnostic timestamps and lastFailureType are
     * kept.
     */
    private fun clearActiveRequest() {
        pendingCallbacks = null
        pendingAdActivity = null
        rewardGranted = false
        activeShowStartedAt = 0L
        activeAdLoadedDispatched = false
        activeRetryScheduled = false
    }
}
