/*
 * Forwards a notification tap without showing any UI of its own. It reads the deeplink target,
 * event type and ticket id from the intent. A logged-in session opens the target intent built from
 * them. Otherwise the navigation is stored and the login screen opens instead. Routing runs both
 * on create and on new intents, and the activity always finishes itself afterwards.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PushNavigationManager

class NotificationRouterActivity : BaseActivity() {

    companion object {
        private const val EXTRA_DEEPLINK_TARGET = "deeplink_target"
        private const val EXTRA_EVENT_TYPE = "event_type"
        private const val EXTRA_TICKET_ID = "ticket_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        route(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent)
        route(intent)
    }

    private fun route(intent: Intent?) {
        val target = intent?.getStringExtra(EXTRA_DEEPLINK_TARGET)
            ?: intent?.extras?.getString(EXTRA_DEEPLINK_TARGET)
        val eventType = intent?.getStringExtra(EXTRA_EVENT_TYPE)
            ?: intent?.extras?.getString(EXTRA_EVENT_TYPE)
        // getIntExtra falls back to 0, so a missing or non-positive ticket id becomes null.
        val ticketId = intent?.getIntExtra(EXTRA_TICKET_ID, 0)?.takeIf { it > 0 }

        val destinationIntent = if (MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
            PushNavigationManager.buildTargetIntent(
                this,
                target,
                eventType,
                ticketId
            )
        } else {
            PushNavigationManager.rememberPendingNavigation(target, eventType, ticketId)
            Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        startActivity(destinationIntent)
        finish()
    }
}
