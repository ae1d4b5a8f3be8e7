/*
 * Builds a notification status from the runtime permission and the manager's enabled flag, with a
 * Ukrainian explanation.
 */
package ua.callatix.widget

import android.app.NotificationManager
import android.content.Context

object NotificationAccess {
    data class Status(val enabled: Boolean, val explanation: String) {
        val label: String
            get() =
                if (enabled) "Сповіщення увімкнено" else "Сповіщення вимкнено"
    }

    /**
     * A posted notification requires both Android's permission and the application's
     * notification switch. Channels with importance 0 are listed in the explanation.
     */
    fun read(context: Context): Status {
        val manager = context.getSystemService(NotificationManager::class.java)
        val systemAllowed = ScheduleNotifications.notificationPermission(context)
        val appEnabled = manager.areNotificationsEnabled()
        val muted = manager.notificationChannels
            .filter { it.importance == NotificationManager.IMPORTANCE_NONE }
            .map { it.name.toString() }
        val enabled = systemAllowed && appEnabled
        // The permission is tested first, so when both checks fail the explanation names the
        // missing permission.
        val base = when {
            !systemAllowed -> "Системний дозвіл на сповіщення не надано. Його можна надати в налаштуваннях Android."
            !appEnabled -> "Android блокує сповіщення цього застосунку. Увімкніть їх у системних налаштуваннях."
            else -> "Android дозволяє сповіщення застосунку. Потрібні типи можна вибрати нижче."
        }
        // Muted channel names are appended after a blank line whether or not notifications are
        // enabled, for example two channels give "A, B.".
        val mutedText = if (muted.isEmpty()) "" else
            "\n\nВимкнені системні канали: ${muted.joinToString(", ")}."
        return Status(enabled, base + mutedText)
    }
}
