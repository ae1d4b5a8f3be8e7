/*
 * Shows visible remote messages as notifications on a service channel and an app-update channel.
 * announce runs under deliveryLock and creates the channels first. It then cancels "remote:"
 * tagged notifications whose message is gone, or update notices while updates are disabled.
 * Finally, if permission allows, it posts each message not yet recorded as posted. Update messages
 * whose target version was already announced are marked posted without being shown.
 */
package ua.callatix.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

internal object MessageNotifications {
    const val SERVICE_CHANNEL = "service_messages"
    const val UPDATE_CHANNEL = "app_updates"
    /**
     * All message notifications share this id and differ by their "remote:<id>" tag. The same
     * value serves as the PendingIntent request code.
     */
    private const val ID = 160_000_001
    internal val deliveryLock = Any()

    fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(NotificationChannel(SERVICE_CHANNEL, "Службові повідомлення", NotificationManager.IMPORTANCE_DEFAULT))
            createNotificationChannel(NotificationChannel(UPDATE_CHANNEL, "Нові версії застосунку", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun announce(
        context: Context,
        repository: RemoteMessageRepository = RemoteMessageRepository(context),
        updates: AppUpdateRepository = AppUpdateRepository(context),
    ) = synchronized(deliveryLock) {
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val messages = repository.visible()
        val expected = messages.map { "remote:${it.id}" }.toSet()
        // Remove posted messages that are no longer visible, and update notices once updates are disabled
        manager.activeNotifications
            .filter { it.tag?.startsWith("remote:") == true && (it.tag !in expected || (it.notification.channelId == UPDATE_CHANNEL && !updates.enabled())) }
            .forEach { notification -> manager.cancel(notification.tag, notification.id) }
        // Cleanup runs before this check, so stale notices are removed even when posting is not
        // allowed.
        if (!ScheduleNotifications.notificationPermission(context) || !manager.areNotificationsEnabled()) return@synchronized
        for (message in messages) {
            val channel = if (message.type == "app_update") UPDATE_CHANNEL else SERVICE_CHANNEL
            if (message.type == "app_update" && !updates.enabled()) continue
            // Messages on a channel the user has blocked are skipped without being marked posted,
            // so a later announce can still show them.
            if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) continue
            if (repository.posted(message.id)) continue
            val targetCode = message.targetVersion
            // Example: if notifiedCode is 42, a message targeting 40 is marked posted and never
            // shown.
            if (targetCode != null && targetCode <= updates.notifiedCode()) {
                repository.markPosted(message.id)
                continue
            }
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("screen", "inbox")
                .putExtra("message_id", message.id)
                .setData(Uri.parse("callatix://message/${message.id}"))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The intents differ only by their per-message data URI, which keeps each message's
            // PendingIntent distinct despite the shared request code.
            val open = PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_callatix)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setStyle(Notification.BigTextStyle().bigText(message.body))
                .setWhen(message.published.toEpochMilli())
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(repository.remainingLifetime(message))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
        try {
            // The message is marked posted only after notify returns. A SecurityException leaves
            // it unmarked, so a later announce tries it again.
            manager.notify("remote:${message.id}", ID, notification)
            repository.markPosted(message.id)
            targetCode?.let(updates::markNotifiedCode)
        } catch (_: SecurityException) {
        }
        }
    }
}
