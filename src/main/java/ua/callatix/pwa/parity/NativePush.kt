/*
 * Keeps one encoded installation binding (owner, installation id, credential, enabled flag) in
 * private preferences and uses it to show, fetch and schedule native notifications. Every read or
 * change of the binding runs under one shared lock. display and replace are compare-and-set
 * operations: the caller reads binding first and passes that snapshot back as previous, and the
 * call fails if the stored value has changed since. request sends an action with the binding's
 * credentials to the app's notification endpoint. enqueue schedules NativeNotificationWorker as
 * unique work keyed by intent id.
 */
package ua.callatix.pwa.parity

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

internal object NativePush {
  const val CHANNEL = "schedule"
  private const val BINDING = "installation"

  // Expected shape of the credential issued for an installation.
  private val proof = Regex("""ni_[A-Za-z0-9_-]{43}""")

  // Guards reads and writes of the stored installation binding.
  private val lock = Any()

  fun display(
    c: Context,
    previous: JSONObject,
    id: String,
    payload: JSONObject,
  ): Boolean =
    synchronized(lock) {
      // Compares string forms, so any save, replace or stop since the caller's read (even stop
      // flipping enabled to false) makes this call drop the notification.
      if (binding(c)?.toString() != previous.toString() || !ready(c)) return false
      val profile = WidgetCache.profileId(payload.optString("profileId")) ?: return false
      // The date is optional: an unparseable value becomes a null extra, whereas a missing or
      // malformed expiresAt drops the notification.
      val date =
        runCatching { LocalDate.parse(payload.optString("date")).toString() }.getOrNull()
      val expires =
        runCatching { Instant.parse(payload.getString("expiresAt")).toEpochMilli() }
          .getOrNull() ?: return false
      // An expiry equal to the current millisecond already counts as expired.
      if (expires <= System.currentTimeMillis()) return false
      val intent =
        Intent(c, EmbeddedPwaActivity::class.java)
          .setAction("ua.callatix.pwa.parity.WIDGET_OPEN")
          .setData(Uri.parse("callatix-notification://open/$id"))
          .putExtra("profile", profile)
          .putExtra("date", date)
      // Request code 0 is shared, but the per-id data URI makes each intent distinct, so
      // FLAG_UPDATE_CURRENT only refreshes the extras of the same id's PendingIntent.
      val open =
        PendingIntent.getActivity(
          c,
          0,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      val notification = NativeNotificationPresentation.build(c, open, payload, expires)
      // Tag id with the fixed id 1 means a repeated id replaces its earlier notification instead
      // of adding another.
      manager(c).notify(id, 1, notification)
      return true
    }

  fun enqueue(c: Context, id: String?, high: Boolean = false) {
    val request =
      OneTimeWorkRequestBuilder<NativeNotificationWorker>()
        .setConstraints(
          Constraints(requiredNetworkType = NetworkType.CONNECTED),
        )
        .setInputData(workDataOf("intent" to id))
        .apply {
          // Expedited only when high and on Android 12 or later. If the expedited quota is used
          // up, the request runs as ordinary work.
          if (high && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
          }
        }
        .build()
    // KEEP ignores a new request while one with the same name is pending. Every null id shares the
    // single "token" name.
    WorkManager.getInstance(c)
      .enqueueUniqueWork(
        "native-notification-${id ?: "token"}",
        ExistingWorkPolicy.KEEP,
        request,
      )
  }

  fun firebase(c: Context): FirebaseMessaging? {
    // Without an initialized Firebase app there is no messaging instance.
    if (FirebaseApp.getApps(c).isEmpty()) return null
    return FirebaseMessaging.getInstance()
  }

  fun ready(c: Context): Boolean {
    val notifications = manager(c)
    // Re-creating an existing channel keeps the importance the user set, so the check below still
    // sees a user-disabled channel.
    notifications.createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        "Сповіщення",
        NotificationManager.IMPORTANCE_DEFAULT,
      ),
    )
    return systemPermission(c) &&
      notifications.areNotificationsEnabled() &&
      notifications.getNotificationChannel(CHANNEL)?.importance !=
        NotificationManager.IMPORTANCE_NONE
  }

  fun binding(c: Context): JSONObject? =
    synchronized(lock) {
      val protected = store(c).getString(BINDING, null) ?: return null
      // A value that fails to decode or parse is treated the same as no binding.
      return runCatching { JSONObject(WidgetCache.decode(c, protected)) }.getOrNull()
    }

  fun replace(c: Context, previous: JSONObject, next: JSONObject): Boolean =
    synchronized(lock) {
      if (binding(c)?.toString() != previous.toString()) return false
      // owner and installationId always come from previous and overwrite any in next. next is
      // mutated, then validated again by save.
      return save(
        c,
        next
          .put("owner", previous.getString("owner"))
          .put("installationId", previous.getString("installationId")),
      )
    }

  fun request(
    c: Context,
    binding: JSONObject,
    action: String,
    data: JSONObject = JSONObject(),
  ): JSONObject? {
    val ticket = WidgetCache.ticket(c) ?: return null
    // Resolving an absolute path keeps only the scheme and host of start_url.
    val url =
      URL(c.getString(AppResourceIds.string.start_url))
        .toURI()
        .resolve("/api/v1/android-notification")
        .toURL()
    val body =
      data
        .put("schemaVersion", 1)
        .put("action", action)
        .put("installationId", binding.getString("installationId"))
        .put("credential", binding.getString("credential"))
        .toString()
        .toByteArray()
    val connection = url.openConnection() as HttpsURLConnection
    try {
      // With redirects off, a 3xx ends up as a non-200 status and returns null, so the bearer
      // lease and body are never resent to another location.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 10_000
      connection.readTimeout = 12_000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Authorization", "Bearer ${ticket.lease}")
      connection.setFixedLengthStreamingMode(body.size)
      connection.outputStream.use { it.write(body) }

      val status = connection.responseCode
      if (status != HttpURLConnection.HTTP_OK) {
        // Rate limiting and server errors are retried by the caller; other codes are final.
        if (status == 429 || status in 500..599) throw IOException("Notification request failed: $status")
        return null
      }
      val response =
        connection.inputStream.use { input ->
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(4096)
          while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The cap is 32 KiB: a body of exactly 32,768 bytes is read, and one more byte throws.
            if (buffer.size() + read > 32 * 1024) throw IOException("Notification response exceeds limit")
            buffer.write(chunk, 0, read)
          }
          buffer.toString(Charsets.UTF_8.name())
        }
      // A 200 response that is not a JSON object throws JSONException rather than returning null.
      return JSONObject(response)
    } finally {
      connection.disconnect()
    }
  }

  fun save(c: Context, packet: JSONObject): Boolean =
    synchronized(lock) {
      // Only these four fields are stored. Any other keys in packet are dropped, and enabled is
      // always reset to true.
      val owner = WidgetCache.profileId(packet.optString("owner")) ?: return false
      if (!NativeAccountScope.bindingAllowed(c, owner)) return false
      val installation = WidgetCache.profileId(packet.optString("installationId")) ?: return false
      val credential =
        packet.optString("credential").takeIf { proof.matches(it) } ?: return false
      val saved =
        JSONObject()
          .put("owner", owner)
          .put("installationId", installation)
          .put("credential", credential)
          .put("enabled", true)
      // commit writes synchronously, so the result reports whether the disk write succeeded.
      val committed =
        store(c)
          .edit()
          .putString(BINDING, WidgetCache.encode(c, saved.toString()))
          .commit()
      if (committed) firebase(c)?.isAutoInitEnabled = true
      return committed
    }

  fun stop(c: Context, clear: Boolean) =
    synchronized(lock) {
      // binding takes the same lock again, which is allowed because synchronized is re-entrant on
      // this thread.
      val existing = binding(c)
      val values = store(c).edit()
      // A disabled binding is kept with enabled=false unless clear is set or nothing was stored.
      if (clear || existing == null) values.remove(BINDING)
      else
        values.putString(
          BINDING,
          WidgetCache.encode(
            c,
            existing.put("enabled", false).toString(),
          ),
        )
      values.commit()
      // cancelAll removes every notification this app has posted, not only those tied to the
      // binding.
      manager(c).cancelAll()
      firebase(c)?.let { firebase ->
        val pushNeeded = WidgetBackgroundPush.needed(c)
        firebase.isAutoInitEnabled = pushNeeded
        if (clear && !pushNeeded) firebase.deleteToken()
      }
    }

  /**
   * Below Android 13 notifications need no runtime permission, so this is always true there.
   */
  fun systemPermission(c: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

  private fun store(context: Context) =
    context.getSharedPreferences("android_notifications", Context.MODE_PRIVATE)

  private fun manager(context: Context): NotificationManager =
    context.getSystemService(NotificationManager::class.java)
}
