/*
 * Handles Firebase Cloud Messaging events. Every message is passed to WidgetBackgroundPush. When
 * its intentId maps to a profile id, a widget refresh is requested and a native push is queued
 * with whether delivery was high priority. A new token notifies WidgetBackgroundPush and queues a
 * push with no owner.
 */
package ua.callatix.pwa.parity

import android.os.BaseBundle
import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        WidgetBackgroundPush.receive(this, message.data)
        val owner = WidgetCache.profileId(message.data["intentId"])
        if (owner != null) {
            WidgetRefresh.request(this)
            NativePush.enqueue(this, owner, isUserVisible(message.toIntent().extras ?: Bundle.EMPTY))
        }
    }

    override fun onNewToken(token: String) {
        WidgetBackgroundPush.tokenChanged(this)
        NativePush.enqueue(this, null)
    }

    // True only when the message was delivered with high priority.
    private fun isUserVisible(data: BaseBundle): Boolean {
        val delivered = data.getString("google.delivered_priority")
        return when {
            // The delivered priority decides first. Without it, a reduced-priority flag forces
            // false, and otherwise the requested priority is used. For example, delivered "normal"
            // gives false even when "high" was requested.
            delivered != null -> "high" == delivered
            "1" == data.getString("google.priority_reduced") -> false
            else -> "high" == data.getString("google.priority")
        }
    }
}
