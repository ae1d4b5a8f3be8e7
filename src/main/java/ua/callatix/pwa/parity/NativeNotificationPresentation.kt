/*
 * Turns a push payload JSON into an Android notification. Both icon(payload) and accent(payload)
 * first run alertKind, which folds legacy and typed alert kinds into one canonical "alert-*" kind.
 * They then look that kind up in the plain-string icon and accent tables, while non-alert payloads
 * use their raw "kind". build combines icon, accent and a cleaned title into a notification on the
 * "schedule" channel.
 */
package ua.callatix.pwa.parity

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

import org.json.JSONObject

internal object NativeNotificationPresentation {
  /**
   * Known canonical alert kinds; alertKind turns any other "alert-" kind into "alert-unknown".
   */
  private val alertKinds = setOf(
    "alert-air_raid",
    "alert-artillery_shelling",
    "alert-urban_fights",
    "alert-chemical",
    "alert-nuclear",
    "alert-yellow",
    "alert-alert-red",
    "alert-threat-missile",
    "alert-threat-drone",
    "alert-threat-drone-mass",
    "alert-clear",
    "alert-unknown",
  )
  /**
   * Strips one leading icon from a fixed set, plus any whitespace after it; only the start of the
   * title is touched.
   */
  private val oldTitleIcon =
    Regex("^(?:\u26A1|\uD83D\uDCA1|\uD83D\uDCC5|\uD83D\uDD04|\u26A0\uFE0F?|\uD83D\uDD6F\uFE0F?|\uD83D\uDCE1)\\s*")
  /**
   * Unlisted kinds, including the empty string from a missing "kind", fall to the last colour.
   */
  fun accent(kind: String): Int = when (kind) {
    "alert-yellow", "sensor_off", "reminder" -> 0xFFD9A746.toInt()
    "alert-unknown", "alert-threat-drone", "alert-threat-missile", "alert-threat-drone-mass", "sensor_lost" -> 0xFFBCC9BD.toInt()
    "alert-air_raid", "alert-artillery_shelling", "alert-urban_fights", "alert-chemical", "alert-nuclear", "alert-alert-red", "emergency", "address_emergency" -> 0xFFDF8272.toInt()
    else -> 0xFFC1D99A.toInt()
  }

  /**
   * Unmatched kinds, including the empty string, get the family group icon.
   */
  fun icon(kind: String): Int = when (kind) {
    "alert-air_raid" -> R.drawable.ic_notification_alert_air_raid
    "alert-artillery_shelling" -> R.drawable.ic_notification_alert_artillery_shelling
    "alert-urban_fights" -> R.drawable.ic_notification_alert_urban_fights
    "alert-chemical" -> R.drawable.ic_notification_alert_chemical
    "alert-nuclear" -> R.drawable.ic_notification_alert_nuclear
    "alert-yellow" -> R.drawable.ic_notification_alert_yellow
    "alert-alert-red" -> R.drawable.ic_notification_alert_alert_red
    "alert-threat-missile" -> R.drawable.ic_notification_alert_threat_missile
    "alert-threat-drone" -> R.drawable.ic_notification_alert_threat_drone
    "alert-threat-drone-mass" -> R.drawable.ic_notification_alert_threat_drone_mass
    "alert-clear" -> R.drawable.ic_notification_alert_clear
    "alert-unknown" -> R.drawable.ic_notification_alert_unknown
    "schedule", "publication" -> R.drawable.ic_notification_publication
    "change" -> R.drawable.ic_notification_change
    "restoration" -> R.drawable.ic_notification_restoration
    "emergency", "address_emergency" -> R.drawable.ic_notification_address_emergency
    "reminder" -> R.drawable.ic_notification_reminder
    "sensor_on" -> R.drawable.ic_notification_sensor_on
    "sensor_off" -> R.drawable.ic_notification_sensor_off
    "sensor_lost" -> R.drawable.ic_notification_sensor_lost
    else -> R.drawable.ic_family_notification_group_full
  }

  fun accent(payload: JSONObject): Int {
    // Non-alert payloads go straight to the kind table.
    val kind = alertKind(payload) ?: return accent(payload.optString("kind"))
    if (kind == "alert-clear" || kind == "alert-unknown") return accent(kind)
    // For typed alerts the level, camelCase key first, overrides the kind colour. An
    // "alert-threat-drone" payload with alertLevel "red" gets the same colour as "alert-air_raid"
    // instead of its own group's, while clear and unknown ignore the level.
    val level = payload.optString("alertLevel", payload.optString("alert_level")).lowercase()
    return when (level) {
      "red" -> 0xFFDF8272.toInt()
      "yellow" -> 0xFFD9A746.toInt()
      else -> accent(kind)
    }
  }

  fun icon(payload: JSONObject): Int = icon(alertKind(payload) ?: payload.optString("kind"))

  // Maps legacy and typed alert payloads to a canonical "alert-*" kind; null for non-alert payloads.
  private fun alertKind(payload: JSONObject): String? {
    val raw = payload.optString("kind")
    val kind = raw.lowercase()
    // "alert-red" is taken as shorthand for "alert-alert-red" before the set check.
    if (kind == "alert-red") return "alert-alert-red"
    if (kind.startsWith("alert-")) return if (kind in alertKinds) kind else "alert-unknown"
    if (kind != "alert" && kind != "air_alert" && !kind.startsWith("alert_")) return null
    if (kind == "alert_clear") return "alert-clear"
    if (kind == "alert_unknown") return "alert-unknown"
    // The type comes from alertType, then alert_type, then a guess from the kind. "air_alert"
    // gives "air" and "alert" gives blank. "alert_artillery" gives "artillery", which maps to
    // "alert-artillery_shelling".
    val type = payload.optString(
      "alertType",
      payload.optString("alert_type", when {
        kind == "air_alert" -> "air"
        kind == "alert" -> ""
        else -> kind.removePrefix("alert_")
      }),
    ).lowercase()
    val category = when (type) {
      "air_raid", "air" -> "air_raid"
      "artillery_shelling", "artillery" -> "artillery_shelling"
      "urban_fights" -> "urban_fights"
      "chemical" -> "chemical"
      "nuclear", "radiation" -> "nuclear"
      else -> null
    }
    if (category == null && type == "yellow") return "alert-yellow"
    if (category == null && type == "red") return "alert-alert-red"
    // Threat type refines only blank-type and air-raid alerts. Kind "air_alert" with threatType
    // "drones" returns "alert-threat-drone", while an unrecognised threat keeps "alert-air_raid".
    if (type.isBlank() || category == "air_raid") {
      val threat = payload.optString("threatType", payload.optString("threat_type"))
        .lowercase()
      when (threat) {
        "missile", "unspecified_missiles", "ballistic_missiles", "cruise_missiles" ->
          return "alert-threat-missile"
        "drones" -> return "alert-threat-drone"
        "mass_drones" -> return "alert-threat-drone-mass"
      }
    }
    if (category != null) return "alert-$category"
    // The level picks a kind only when no type was given. Kind "alert" with alertLevel "yellow"
    // gives "alert-yellow", and an unmatched type such as "foo" gives "alert-unknown".
    val level = payload.optString("alertLevel", payload.optString("alert_level")).lowercase()
    return when {
      type.isBlank() && level == "yellow" -> "alert-yellow"
      type.isBlank() && level == "red" -> "alert-alert-red"
      else -> "alert-unknown"
    }
  }

  /**
   * getString throws JSONException if title or body is missing. The timeout is the time left until
   * expires, but never less than 1 ms, so an already expired payload still passes a positive
   * value.
   */
  fun build(
    c: Context,
    open: PendingIntent,
    payload: JSONObject,
    expires: Long,
    now: Long = System.currentTimeMillis(),
  ): Notification = Notification.Builder(c, "schedule")
    .setSmallIcon(icon(payload))
    .setColor(accent(payload))
    .setContentTitle(title(payload.getString("title")))
    .setContentText(payload.getString("body"))
    .setStyle(Notification.BigTextStyle().bigText(payload.getString("body")))
    .setContentIntent(open)
    .setAutoCancel(true)
    .setOnlyAlertOnce(true)
    .setTimeoutAfter(maxOf(expires - now, 1L))
    .build()

  fun title(value: String): String = value.replace(oldTitleIcon, "")
}
