/*
 * Arms reminder alarms for outage transitions and posts schedule, change and emergency
 * notifications, with the user's opt-ins and lead time kept in a private SharedPreferences file.
 * rebuild cancels the previous alarms, plans reminders from the bound snapshot, stores a SHA-256
 * token over the generation, lead and snapshot contents, and arms one broadcast per reminder.
 * deliver later recomputes that token and re-checks the live snapshot before posting, so stale
 * alarms stay silent. recordChanges posts each change or emergency once, remembering ids in a
 * "seen" set capped at 200. setEnabled, cancel, rebuild and deliver run under one shared lock, so
 * their preference reads and writes don't interleave.
 */
package ua.callatix.widget

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.time.Instant
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.ReminderPlan
import ua.callatix.widget.core.Snapshot

object ScheduleNotifications {
    const val ALARM = "ua.callatix.widget.SCHEDULE_ALARM"
    private val lock = Any()
    /**
     * The keys double as boolean preference keys and, for before_off and before_on, as the "kind"
     * extra that deliver checks with enabled; setEnabled rejects any other key.
     */
    val options = listOf(
        "before_off" to "Перед відключенням",
        "before_on" to "Перед очікуваним відновленням",
        "tomorrow" to "Новий графік на завтра",
        "changes" to "Зміни опублікованого графіка",
        "emergency" to "Аварійні відключення за адресою",
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("callatix_notifications", Context.MODE_PRIVATE)

    fun enabled(context: Context, key: String) = prefs(context).getBoolean(key, false)
    /**
     * A missing or unsupported stored value falls back to 30, e.g. a stored 45 reads as 30.
     */
    fun lead(context: Context): Int = prefs(context).getInt("lead", 30)
        .takeIf { it in listOf(5, 15, 30, 60) } ?: 30

    fun setLead(context: Context, minutes: Int) {
        require(minutes in listOf(5, 15, 30, 60))
        // commit writes synchronously, so rebuild reads the new lead and bakes it into the token;
        // alarms armed under the old lead then fail deliver's token check.
        prefs(context).edit().putInt("lead", minutes).commit()
        rebuild(context)
    }

    fun setEnabled(context: Context, key: String, value: Boolean) {
        require(options.any { it.first == key })
        synchronized(lock) {
            // All currently published change ids are marked seen, so enabling "tomorrow" or
            // "changes" doesn't post the backlog at once.
            val seen = prefs(context).getStringSet("seen", emptySet()).orEmpty()
            val published = OfficialScheduleRepository(context).changes().map { it.id }
            prefs(context).edit().putBoolean(key, value)
                .putStringSet("seen", seen.plus(published).takeLastSafe(200).toSet()).commit()
        }
    }

    /**
     * The runtime notification permission only exists from API 33, so earlier versions pass.
     */
    fun notificationPermission(context: Context) = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Exact-alarm permission is only checked from API 31.
     */
    fun exactAllowed(context: Context) = Build.VERSION.SDK_INT < 31 ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * PendingIntent matching ignores extras, so the bare intent with the same action and request
     * code 1000 + index cancels the alarm rebuild armed with extras; FLAG_UPDATE_CURRENT replaces
     * the extras when rearming an index.
     */
    private fun alarm(context: Context, index: Int, intent: Intent? = null) = PendingIntent.getBroadcast(
        context,
        1000 + index,
        intent ?: Intent(context, ScheduleAlarmReceiver::class.java).setAction(ALARM),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun cancelAlarms(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        // The count is clamped to 0..64; with no stored count nothing is cancelled.
        val count = prefs(context).getInt("alarm_count", 0).coerceIn(0, 64)
        repeat(count) { index -> alarms.cancel(alarm(context, index)) }
        // Removing the token makes any alarm that still fires fail deliver's first check.
        prefs(context).edit().remove("alarm_count").remove("token").commit()
    }

    fun cancel(context: Context) = synchronized(lock) {
        cancelAlarms(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Shown notifications are removed by tag and id, limited to the "schedule" channel that
        // post uses.
        manager.activeNotifications
            .filter { it.notification.channelId == "schedule" }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    private fun fingerprint(generation: String, snapshot: Snapshot): String {
        // Any change to an event, plan or emergency notice yields a different hash, so reminders
        // armed before the change are rejected by deliver.
        val text = generation + snapshot.allEvents().joinToString {
            "${it.category}:${it.start}:${it.end}:${it.plannedEnd}"
        } + snapshot.plans.joinToString {
            "${it.date}:${it.revision}:${it.uncertain}:${it.cancelled}"
        } + snapshot.emergency.notices.joinToString()
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun rebuild(context: Context, now: Instant = Instant.now()): Unit = synchronized(lock) {
        cancelAlarms(context)
        val repository = OutageRepository(context, now = { now })
        // With no bound snapshot the old alarms are already cancelled and the token removed, so
        // nothing is armed.
        val bound = repository.boundSnapshot() ?: return
        repository.withCurrentBinding(bound.generation) {
            val snapshot = bound.snapshot
            val token = fingerprint("${bound.generation}:${lead(context)}", snapshot)
            // Without notification permission no reminders are planned, but the token is still
            // stored and recordChanges still runs.
            val reminders = if (notificationPermission(context)) ReminderPlan.create(
                snapshot = snapshot,
                now = now,
                beforeOff = enabled(context, "before_off"),
                beforeOn = enabled(context, "before_on"),
                leadMinutes = lead(context),
            ) else emptyList()
            // The token and count are committed before arming, so cancelAlarms knows how many
            // indices to cancel even if arming fails part way.
            prefs(context).edit().putString("token", token).putInt("alarm_count", reminders.size).commit()
            val alarms = context.getSystemService(AlarmManager::class.java)
            reminders.forEachIndexed { index, reminder ->
            val intent = Intent(context, ScheduleAlarmReceiver::class.java)
                .setAction(ALARM)
                .putExtra("token", token)
                .putExtra("kind", reminder.kind)
                .putExtra("at", reminder.at.toEpochMilli())
                    .putExtra("transition", reminder.transition.toEpochMilli())
                val pending = alarm(context, index, intent)
                // If the exact-alarm grant is revoked between the check and the call, the
                // SecurityException falls back to an inexact alarm at the same time.
                try {
                    if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        reminder.at.toEpochMilli(),
                        pending,
                    ) else alarms.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        reminder.at.toEpochMilli(),
                        pending,
                    )
                } catch (_: SecurityException) {
                    alarms.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        reminder.at.toEpochMilli(),
                        pending,
                    )
                }
            }
            recordChanges(context, snapshot, now)
        }
    }

    /**
     * Without a queue label nothing is posted and the seen set is left unchanged.
     */
    private fun recordChanges(context: Context, snapshot: Snapshot, now: Instant) {
        val queue = snapshot.queueLabel() ?: return
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val seen = prefs(context).getStringSet("seen", emptySet()).orEmpty().toMutableSet()
        OfficialScheduleRepository(context).changes()
            .filter { (it.queue == queue || it.queue == "*") && it.date >= today && it.id !in seen }
            .forEach { change ->
                val key = if (change.kind == "published" && change.date == today.plusDays(1)) "tomorrow" else "changes"
                // Reusing change.id.hashCode() as the notification id makes a repeat of the same
                // change replace its notification.
                if (enabled(context, key)) post(
                    context,
                    change.id.hashCode(),
                    change.title,
                    if (change.queue == "*") "Для Черкаської області" else "Підчерга $queue · ${change.date}",
                    change.date.toString(),
                )
                // The id is marked seen even when its option is off, so enabling it later doesn't
                // replay old changes.
                seen += change.id
            }
        // Emergencies with no end, or ending after now, are still open and can be announced.
        snapshot.allEvents()
            .filter { it.category == Category.EMERGENCY && (it.end?.let { end -> end > now } ?: true) }
            .forEach { event ->
                val id = "emergency:${event.start}:${event.end}"
                if (id !in seen && enabled(context, "emergency")) post(
                    context,
                    id.hashCode(),
                    "Аварійне відключення за адресою",
                    event.end?.let { "Очікуване завершення о ${Presentation.time(it)}" } ?: "Час відновлення уточнюється",
                    event.start.atZone(KYIV_ZONE).toLocalDate().toString(),
                )
                seen += id
            }
        prefs(context).edit().putStringSet("seen", seen.takeLastSafe(200).toSet()).commit()
    }

    internal fun deliver(context: Context, intent: Intent, now: Instant = Instant.now()): Unit =
        synchronized(lock) {
        val repository = OutageRepository(context, now = { now })
        val bound = repository.boundSnapshot() ?: return
        val token = intent.getStringExtra("token") ?: return
        val kind = intent.getStringExtra("kind") ?: return
        // A missing extra reads as 0, the epoch, so "now < transition" fails and nothing is
        // posted.
        val transition = Instant.ofEpochMilli(intent.getLongExtra("transition", 0))
        val at = Instant.ofEpochMilli(intent.getLongExtra("at", 0))
        // The time test admits an alarm up to 60 s early: for at 17:30:00 it passes from 17:29:00
        // until the transition instant.
        repository.withCurrentBinding(bound.generation) {
            val snapshot = bound.snapshot
            // The alarm fires only if it still matches the current schedule and settings
            if (token == prefs(context).getString("token", null) &&
            token == fingerprint("${bound.generation}:${lead(context)}", snapshot) &&
            enabled(context, kind) &&
            snapshot.isCompleteAndFresh(now) &&
            !snapshot.openEmergency(now) &&
            !snapshot.emergency.uncertain(transition, snapshot.plans, now) &&
            now < transition &&
            now >= at.minusSeconds(60)
            ) {
                // The id combines token and kind, so a re-fired alarm for the same schedule and
                // kind replaces its earlier notification.
                post(
                    context,
                    token.hashCode() + kind.hashCode(),
                    if (kind == "before_off") "Наближається відключення за графіком"
                    else "Наближається очікуване відновлення",
                    "О ${Presentation.time(transition)} · підчерга ${snapshot.queueLabel() ?: "—"}",
                    transition.atZone(KYIV_ZONE).toLocalDate().toString(),
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun post(context: Context, id: Int, title: String, body: String, date: String) {
        if (!notificationPermission(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating the channel before every notify ensures it exists even on the first post.
        manager.createNotificationChannel(NotificationChannel(
            "schedule",
            "Графіки та нагадування",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // Using the notification id as request code gives each notification its own PendingIntent,
        // so their date extras don't overwrite one another.
        val pending = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java).putExtra("screen", "graph")
                .putExtra("date", date)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, "schedule")
            .setSmallIcon(R.drawable.ic_callatix)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        // Failures from notify are swallowed, so a rejected post doesn't abort the caller's loop.
        runCatching { manager.notify(id, notification) }
    }

    /**
     * Copies to a list and keeps the last count elements in iteration order.
     */
    private fun <T> Collection<T>.takeLastSafe(count: Int) = toList().takeLast(count)
}
