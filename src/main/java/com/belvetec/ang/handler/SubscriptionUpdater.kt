/*
 * Schedules UpdateTask with WorkManager every 6 hours while a network is connected; the task
 * updates each subscription flagged autoUpdate through AngConfigManager and then tells a running
 * VPN service that servers changed. configure may be called on every start, since the unique name
 * with KEEP leaves an already scheduled job and its timing in place.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belvetec.ang.util.MessageUtil
import java.util.concurrent.TimeUnit

/** The periodic job that updates the subscriptions marked for auto update. */
object SubscriptionUpdater {
    private const val WORK_NAME = "subscription_updater"
    private const val INTERVAL_HOURS = 6L

    fun configure(context: Context) {
        val request = PeriodicWorkRequestBuilder<UpdateTask>(INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // The fetches in updateConfigViaSub block, one subscription at a time, on the worker's
            // coroutine; only imported server counts are summed.
            val imported = MmkvManager.decodeSubscriptions().filter { it.subscription.autoUpdate }
                .sumOf { AngConfigManager.updateConfigViaSub(it).configCount }
            // A running VPN on the auto server takes the new candidates.
            if (imported > 0 && V2RayServiceManager.isRunning()) {
                MessageUtil.sendMsg2Service(applicationContext, V2RayServiceManager.MSG_AUTO_SERVERS_UPDATED, "")
            }
            // Success is returned even when every subscription fails, so WorkManager does not
            // retry before the next period.
            return Result.success()
        }
    }
}
