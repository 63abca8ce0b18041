/*
 * Turns incoming Firebase messages into notifications and passes each new push token to
 * PushNotificationManager. For each message, a title and body are picked from the notification
 * payload or the data map and normalized. A support event that SupportPresenceManager says to
 * suppress only has its navigation remembered. Any other message may first trigger an in-app
 * refresh broadcast, then becomes a high-priority notification whose tap opens
 * NotificationRouterActivity with the event type, deep-link target and ticket id.
 */
package com.belvetec.ang.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belvetec.ang.R
import com.belvetec.ang.handler.PushNavigationManager
import com.belvetec.ang.handler.PushNotificationManager
import com.belvetec.ang.handler.SupportPresenceManager
import com.belvetec.ang.ui.NotificationRouterActivity
import com.belvetec.ang.util.TextEncodingUtil

import org.json.JSONObject

class VpnDoneFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushNotificationManager.syncKnownToken(
            applicationContext,
            token,
            true
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val eventType = message.data["event_type"]
        val deepLinkTarget = message.data["deeplink_target"]
        // A missing or non-numeric ticket_id gives null.
        val ticketId = message.data["ticket_id"]?.toIntOrNull()
        val notification = message.notification
        // The title falls back from a non-blank notification title to the data "title" and then to
        // the app name; the data title is not checked for blankness.
        val title = notification?.title?.takeIf { it.isNotBlank() }
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val normalizedTitle = normalizePushText(title)
        // With no body in either place, the message is dropped: nothing is shown, stored or
        // broadcast.
        val body = notification?.body?.takeIf { it.isNotBlank() }
            ?: message.data["body"]
            ?: return
        val normalizedBody = normalizePushText(body)

        // Both tests must pass; then the message is neither shown nor broadcast, and the pending
        // navigation is kept for later.
        if (
            PushNavigationManager.isSupportEvent(
                deepLinkTarget,
                eventType
            ) && SupportPresenceManager.shouldSuppressPush(
                ticketId
            )
        ) {
            PushNavigationManager.rememberPendingNavigation(
                deepLinkTarget,
                eventType,
                ticketId
            )
            return
        }

        showPushNotification(
            title = normalizedTitle,
            body = normalizedBody,
            deepLinkTarget = deepLinkTarget,
            eventType = eventType,
            ticketId = ticketId,
            rawData = JSONObject(message.data).toString()
        )
    }

    private fun showPushNotification(
        title: String,
        body: String,
        deepLinkTarget: String?,
        eventType: String?,
        ticketId: Int?,
        rawData: String? = null
    ) {
        // A counter refresh takes priority over a bootstrap refresh, so at most one broadcast goes
        // out per message. Each branch marks its pending flag first, and setPackage keeps the
        // broadcast inside this app.
        if (PushNavigationManager.shouldRefreshDeviceCounters(eventType)) {
            PushNavigationManager.markDeviceCountersRefreshPending()
            sendBroadcast(
                Intent("com.vpndone.app.action.push_bootstrap_refresh")
                    .setPackage(packageName)
                    .putExtra("event_type", eventType)
                    .putExtra("deeplink_target", deepLinkTarget)
                    .putExtra("raw_data", rawData)
            )
        } else if (PushNavigationManager.shouldRefreshBootstrap(deepLinkTarget, eventType)) {
            PushNavigationManager.markBootstrapRefreshPending()
            sendBroadcast(
                Intent("com.vpndone.app.action.push_bootstrap_refresh")
                    .setPackage(packageName)
                    .putExtra("event_type", eventType)
                    .putExtra("deeplink_target", deepLinkTarget)
                    .putExtra("raw_data", rawData)
            )
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating the same channel id on every message leaves
        // importance the user changed untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "user_push_channel",
                "VPN Done Messages",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, NotificationRouterActivity::class.java).apply {
            putExtra("event_type", eventType)
            putExtra("deeplink_target", deepLinkTarget)
            if (ticketId != null) {
                putExtra("ticket_id", ticketId)
            }
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP clears activities
            // above an existing router instance.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_IMMUTABLE is required when targeting API 31 or later; UPDATE_CURRENT replaces the
        // extras if a request code repeats.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The id is kept within Int range, and a new id per post stops a message from replacing an
        // earlier notification; as the request code it keeps each notification's own target.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            flags
        )
        // The collapsed text is the first line, trimmed, if it is non-blank, otherwise the whole
        // body. For example, "Reply received\nDetails" shows "Reply received", while "\nHi" shows
        // all of it. The expanded style always shows the full body.
        val supportingText = body.lineSequence()
            .firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: body
        val notification: Notification = NotificationCompat.Builder(this, "user_push_channel")
            .setSmallIcon(R.drawable.ic_lock_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setColor(ContextCompat.getColor(this, R.color.brand_blue))
            .setContentTitle(title)
            .setContentText(supportingText)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(body)
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Repairs mis-decoded text, then turns literal backslash escapes into real newlines. "\\r\\n"
     * is replaced before "\\n" so that a literal \r\n becomes one newline and not a stray "\r"
     * plus a newline. Bare CRs become LF, and the result is trimmed; "Hi\\nthere " becomes "Hi"
     * and "there" on two lines.
     */
    private fun normalizePushText(value: String): String {
        return TextEncodingUtil.repairMojibake(value)
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\r", "\n")
            .trim()
    }
}
