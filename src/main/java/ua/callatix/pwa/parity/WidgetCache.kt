/*
 * Keeps the widget's state in private shared preferences: a lease ticket (the lease encrypted with
 * an AndroidKeyStore AES-GCM key, plus expiry, active profile, revision and account scope) and the
 * last server frame of profile rows and weather. `receive` writes or clears the ticket from sync
 * and clear messages. `save` stores a server payload only while the ticket still equals the one
 * the caller read. `frame` parses the stored payload, joins it with locally stored address
 * profiles and schedules, merges rows describing the same home and line, then trims the result by
 * access level. Every public read or write holds `lock`, and `ticket` wipes the store whenever the
 * scope generation has moved or the expiry has passed, so callers see an empty store from then on.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.time.LocalDate
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import ua.callatix.widget.next.Universal
import ua.callatix.widget.next.WidgetCountdown
import ua.callatix.widget.next.WidgetDay
import ua.callatix.widget.next.WidgetRow
import ua.callatix.widget.next.WidgetSensorPower
import ua.callatix.widget.next.WidgetWeather

object WidgetCache {
  /**
   * A lease is "sw1.", then 100 to 320 base64url characters, a dot, and exactly 43 base64url
   * characters; `matches` requires the whole string to fit.
   */
  private val leasePattern = Regex("sw1\\.[A-Za-z0-9_-]{100,320}\\.[A-Za-z0-9_-]{43}")
  /**
   * Hex groups of 8-4-4-4-12 characters, in either case.
   */
  private val idPattern = Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}", RegexOption.IGNORE_CASE)

  /**
   * Compared field by field in `receive` and `save`, so any changed field counts as a different
   * ticket.
   */
  data class Ticket(
    val lease: String,
    val expires: Long,
    val active: String?,
    val revision: String,
    val owner: String? = null,
    val accountMode: String? = null,
    val scopeGeneration: Long = 0
  )

  /**
   * `aliases` maps the id of every merged row to the id of the row that absorbed it.
   */
  data class Frame(
    val rows: List<WidgetRow>,
    val active: String?,
    val weather: WidgetWeather?,
    private val aliases: Map<String, String> = emptyMap()
  ) {
    // Falls back to the first row when `active` is null or resolves to no row.
    val selected: WidgetRow? get() = row(active) ?: rows.firstOrNull()
    // The id is looked up through `aliases` first, so the id of a merged-away row still finds its
    // representative.
    fun row(id: String?): WidgetRow? = rows.firstOrNull { it.id == (aliases[id] ?: id) }
    // Restricts the frame to the given rows. `active` stays only if it is still present, otherwise
    // the first row is used. Weather survives only when the original `active` is among the rows,
    // and aliases pointing at dropped rows are removed.
    internal fun visible(visibleRows: List<WidgetRow>): Frame {
      val ids = visibleRows.mapTo(mutableSetOf()) { it.id }
      return Frame(
        visibleRows,
        active?.takeIf(ids::contains) ?: visibleRows.firstOrNull()?.id,
        weather.takeIf { active != null && ids.contains(active) },
        aliases.filterValues(ids::contains)
      )
    }
  }

  private val empty = Frame(emptyList(), null, null)
  private val lock = Any()

  /**
   * Returns the value only when the whole string is id-shaped; null, empty or malformed input
   * gives null.
   */
  fun profileId(value: String?) = value?.takeIf(idPattern::matches)

  /**
   * Lowercased so that ids differing only in case group together.
   */
  private fun addressId(row: WidgetRow): String? = (row.addressId ?: row.snapshot?.addressId)
    ?.lowercase()

  // A normalised label only counts as an address when it has a comma and a digit.
  private fun addressLabel(row: WidgetRow): String? {
    // Example: "A ,  B  5" lowercases to "a ,  b  5", collapses to "a , b 5", then separators lose
    // their spaces, giving "a,b 5", which has a comma and a digit.
    val label = row.label.lowercase()
      .replace(labelSpaces, " ")
      .trim()
      .replace(labelSeparators, "$1")
    return label.takeIf { it.contains(',') && it.any(Char::isDigit) }
  }

  /**
   * The row's own line id wins over the one read from its snapshot.
   */
  private fun lineId(row: WidgetRow) = row.lineId ?: row.snapshot?.line(null)?.id

  /**
   * Collapses rows that describe the same home and the same line or queue into one representative
   * each, records the id aliases, and keeps the order in which each group first appeared.
   */
  private fun mergeRows(
    frame: Frame,
    local: List<WidgetRow>,
    preferredIds: List<String>
  ): Frame {
    // Stored frame rows come first, so for a duplicate id the frame's copy is kept and the local
    // copy is dropped.
    val rows = (frame.rows + local).distinctBy { it.id }
    // The first preferred id that matches an existing row; later ids are fallbacks.
    val preferredId = preferredIds.firstOrNull { preferred -> rows.any { it.id == preferred } }
    // Ids of rows that came from the stored server frame, which outrank local rows below.
    val directIds = frame.rows.mapTo(mutableSetOf()) { it.id }
    // Maps each normalised label to the distinct address ids used by non-provisional rows carrying
    // it.
    val originalAddressLabels = rows.filterNot { it.provisionalAddress }.mapNotNull {
      val address = addressId(it)
      val label = addressLabel(it)
      if (address == null || label == null) null else label to address
    }.groupBy({it.first}, {it.second}).mapValues { (_, ids) -> ids.distinct() }
    // Rows without an address id, or with a provisional one, borrow the address of
    // a non-provisional row with the same label when that label maps to exactly one.
    val grouped = rows.withIndex().groupBy { indexed ->
      val address = addressLabel(indexed.value)
      val id = addressId(indexed.value)
      // Example: a row with no address id labelled "a,b 5", where one non-provisional row with
      // that label has address "x", gets key "address:x". If two addresses share the label,
      // `singleOrNull` gives null and the row falls back to its own address id, then "label:a,b
      // 5", then its profile id.
      when {
        id == null || indexed.value.provisionalAddress -> originalAddressLabels[address]?.singleOrNull()
        else -> null
      }?.let { "address:$it" }
        ?: id?.let { "address:$it" }
        ?: address?.let { "label:$it" }
        ?: "profile:${indexed.value.id}"
    }
    val aliases = mutableMapOf<String, String>()

    // Each home group is split again by line or queue identity.
    val result = grouped.values.flatMap { candidates ->
      val linesByQueue = candidates.mapNotNull { (_, row) ->
        val line = lineId(row)
        val queue = row.groupCode
        if (line == null || queue == null) null else queue to line
      }.groupBy({it.first}, {it.second})
      val keyedCandidates = candidates.associate { (_, row) ->
        val line = lineId(row) ?: linesByQueue[row.groupCode]?.distinct()?.singleOrNull()
        row.id to when {
          line != null -> "line:$line"
          row.groupCode != null -> "queue:${row.groupCode}"
          else -> null
        }
      }
      // When the group holds exactly one distinct key, rows without a key join it; otherwise all
      // keyless rows share a null key.
      val uniqueIdentity = keyedCandidates.values.filterNotNull().distinct().singleOrNull()
      candidates.groupBy { indexed -> keyedCandidates[indexed.value.id] ?: uniqueIdentity }.values.map { identityCandidates ->
        val members = identityCandidates.map { it.value }
        val preferred = members.firstOrNull { it.id == preferredId }
        // Ranks rows from the stored frame first, then rows with a line, then the preferred row;
        // on ties the earliest row wins. Groups are never empty, so the `!!` always has a value.
        val representative = members.maxWithOrNull(
          compareBy<WidgetRow> { it.id in directIds }
            .thenBy { lineId(it) != null }
            .thenBy { it.id == preferredId }
        )!!
        // Picks the row with the richest schedule data: a snapshot, then days, then a line, then
        // the representative itself.
        val snapshotRow = members.maxWithOrNull(
          compareBy<WidgetRow> { it.snapshot != null }
            .thenBy { it.days.isNotEmpty() }
            .thenBy { lineId(it) != null }
            .thenBy { it.id == representative.id }
        )!!
        // The name comes from the preferred row if it came from the frame and has a name, else any
        // named frame row, else any named row or "". A named preferred row that is only local is
        // used last.
        val name = when {
          preferred?.id in directIds && !preferred?.name.isNullOrBlank() -> preferred!!.name
          members.firstOrNull { it.id in directIds && it.name.isNotBlank() } != null ->
            members.first { it.id in directIds && it.name.isNotBlank() }.name
          preferred?.name.isNullOrBlank() -> members.firstOrNull { it.name.isNotBlank() }?.name ?: ""
          else -> preferred!!.name
        }
        // Every member id, including the representative's own, is aliased to the representative.
        // The merged row carries the newest sensor reading by `validUntil` and the index of the
        // group's first member for sorting.
        representative.also { value -> members.forEach { aliases[it.id] = value.id } }.copy(
          name = name,
          lineId = lineId(snapshotRow) ?: lineId(representative),
          snapshot = snapshotRow.snapshot,
          days = snapshotRow.days,
          groupCode = snapshotRow.groupCode ?: representative.groupCode,
          sensorPower = members.mapNotNull { it.sensorPower }.maxByOrNull { it.validUntil }
        ) to identityCandidates.first().index
      }
    }.sortedBy { it.second }.map { it.first }
    // Null when no preferred id matched a row.
    val mappedPreferred = aliases[preferredId]
    // Weather is kept only when the preferred row and the stored active row merged into the same row.
    val weather = frame.weather.takeIf { mappedPreferred != null && mappedPreferred == aliases[frame.active] }
    return Frame(result, mappedPreferred, weather, aliases)
  }

  /**
   * Strict parse: it throws unless schemaVersion is 1, there are at most 320 profiles and every
   * profile id is id-shaped. A broken snapshot becomes null instead of failing.
   */
  private fun parse(value: JSONObject): Frame {
    require(value.getInt("schemaVersion") == 1)
    val array = value.getJSONArray("profiles")
    require(array.length() <= 320)
    val rows = buildList {
      for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        val snapshot = item.optJSONObject("snapshot")?.let { raw ->
          runCatching { Universal.parse(raw) }.getOrNull()
        }
        val rawDays = item.optJSONArray("days")
        // At most two days are kept; invalid days are skipped.
        val days = buildList {
          for (dayIndex in 0 until minOf(rawDays?.length() ?: 0, 2)) {
            runCatching {
              val day = rawDays!!.getJSONObject(dayIndex)
              val bands = day.getString("bands").also {
                // A day is kept only when bands has 46 to 50 characters, all from the listed set;
                // anything else drops that day through `runCatching`.
                require(it.length in 46..50 && it.all { b -> b in "cChHpPuUeE?" })
              }
              add(WidgetDay(
                LocalDate.parse(day.getString("date")),
                bands,
                day.getBoolean("reference"),
                day.getLong("freshUntil"),
                parseCountdown(day, "countdown"),
                parseCountdown(day, "referenceCountdown"),
                day.optString("uncertainBands").takeIf { it.length == bands.length && it.all { c -> c in "01" } }
              ))
            }
          }
        }
        val rawPower = item.optJSONObject("sensorPower")
        add(WidgetRow(
          id = requireNotNull(profileId(item.getString("id"))),
          name = item.optString("name").take(500),
          label = item.optString("label").take(500),
          lineId = item.optString("lineId").takeIf { it.isNotBlank() && it.length <= 160 && it != "null" },
          snapshot = snapshot,
          days = days,
          groupCode = item.optString("groupCode").takeIf { it.isNotBlank() && it.length <= 20 && it != "null" },
          sensorPower = rawPower?.let {
            // A missing `validUntil` reads as 0, which drops the reading below, as does any state
            // other than "on" or "off".
            val validUntil = it.optLong("validUntil")
            when (it.optString("state")) {
              "on" -> WidgetSensorPower(true, validUntil)
              "off" -> WidgetSensorPower(false, validUntil)
              else -> null
            }?.takeIf { power -> power.validUntil > 0 }
          },
          addressId = profileId(item.optString("addressId")),
          // A map-only snapshot also marks the address as provisional.
          provisionalAddress = item.optBoolean("provisionalAddress") || snapshot?.json?.optString("operatorId") == "map-only"
        ))
      }
    }
    // Missing fields default to NaN temperature, code 3 and checkedAt 0.
    val weather = value.optJSONObject("weather")?.let {
      WidgetWeather(
        it.optDouble("temperature"),
        it.optInt("code", 3),
        it.optLong("checkedAt")
      )
    }
    return Frame(rows, profileId(value.optString("active")), weather)
  }

  /**
   * Yields a countdown only for transition "outage" or "restore" with positive target and
   * validUntil; the flag is true for "restore".
   */
  private fun parseCountdown(day: JSONObject, key: String): WidgetCountdown? {
    val value = day.optJSONObject(key)
    val transition = value?.optString("transition")
    val target = value?.optLong("target") ?: 0L
    val validUntil = value?.optLong("validUntil") ?: 0L
    return if (transition in listOf("outage", "restore") && target > 0 && validUntil > 0) {
      WidgetCountdown(transition == "restore", target, validUntil)
    } else {
      null
    }
  }

  private val labelSpaces = Regex("[\\s\\u00a0]+")
  private val labelSeparators = Regex(" *([,/]) *")
  private fun prefs(c: Context) = c.getSharedPreferences("android_widgets", Context.MODE_PRIVATE)

  /**
   * Synchronized on the object itself, separate from `lock`. The first call creates the key under
   * a package-derived alias, and later calls return it.
   */
  @Synchronized private fun key(c: Context): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val alias = c.packageName + ".widget.v1"
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }

  // Output is Base64 of the 12-byte IV followed by the GCM ciphertext.
  internal fun encode(c: Context, value: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // Without a supplied IV the cipher generates a fresh one, which is read back through
    // `cipher.iv`.
    cipher.init(Cipher.ENCRYPT_MODE, key(c))
    return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
  }

  internal fun decode(c: Context, encoded: String): String {
    // The first 12 bytes are the IV and the rest is the ciphertext with its 128-bit tag; a wrong
    // key or altered bytes make `doFinal` throw.
    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(c), GCMParameterSpec(128, bytes, 0, 12))
    return String(cipher.doFinal(bytes, 12, bytes.size - 12))
  }

  fun ticket(c: Context): Ticket? = synchronized(lock) {
    val item = prefs(c)
    if (item.getLong("scopeGeneration", 0) != NativeAccountScope.generation(c)) {
      // Stored state from another account scope generation is dropped.
      item.edit().clear().commit()
      return@synchronized null
    }
    // An expiry of 0 means nothing is stored, so only a real, passed expiry triggers a clearing
    // write.
    val expires = item.getLong("expires", 0)
    if (expires <= System.currentTimeMillis()) {
      if (expires != 0L) item.edit().clear().commit()
      return@synchronized null
    }
    // A lease that fails to decrypt yields null but leaves the store intact.
    val lease = item.getString("lease", null)?.let { runCatching { decode(c, it) }.getOrNull() } ?: return@synchronized null
    Ticket(
      lease,
      expires,
      item.getString("active", null),
      item.getString("revision", "") ?: "",
      profileId(item.getString("owner", null)),
      item.getString("accountMode", null),
      item.getLong("scopeGeneration", 0)
    )
  }

  /**
   * Returns true only when something was written.
   */
  fun receive(c: Context, message: JSONObject) = synchronized(lock) {
    val previous = ticket(c)
    if (message.optString("type") == "callatix-widget/clear") {
      // Clearing reports true only if a valid ticket existed.
      previous != null && prefs(c).edit().clear().commit()
    } else if (message.optString("type") == "callatix-widget/sync") {
      val lease = message.optString("lease")
      if (!WidgetLogout.acceptsLease(c, lease)) {
        return@synchronized false
      }
      val expires = message.optLong("expiresAt", 0)
      val now = System.currentTimeMillis()
      // The lease must expire in the future and at most 31 days from now.
      if (!lease.matches(leasePattern) || expires > now + 31 * 86_400_000L || expires < now + 1) {
        return@synchronized false
      }
      val identity = NativeAccountScope.identity(
        message.optString("owner"),
        message.optString("accountMode")
      ) ?: return@synchronized false
      val next = Ticket(
        lease,
        expires,
        profileId(message.optString("active")),
        message.optString("revision").take(80),
        identity.owner,
        identity.mode,
        NativeAccountScope.generation(c)
      )
      // An identical sync returns false and writes nothing.
      if (previous == next) return@synchronized false
      NativeAccountScope.stage(c, identity)
      val editor = prefs(c).edit()
      // A new lease or identity wipes the store, including `frame` and `frameTime`, so no frame
      // carries over to the new lease or identity. Otherwise only the metadata and expiry are
      // rewritten and the frame is kept.
      if (previous?.lease != next.lease || previous?.owner != next.owner || previous?.accountMode != next.accountMode) {
        editor.clear().putString("lease", encode(c, next.lease))
      }
      editor
        .putLong("expires", next.expires)
        .putString("owner", next.owner)
        .putString("accountMode", next.accountMode)
        .putLong("scopeGeneration", next.scopeGeneration)
        .putString("active", next.active)
        .putString("revision", next.revision)
      editor.commit()
    } else {
      false
    }
  }

  /**
   * Clears only when the stored lease is still the expected one, so a lease received in the
   * meantime survives.
   */
  fun clear(c: Context, expected: Ticket) {
    synchronized(lock) {
      if (ticket(c)?.lease == expected.lease) prefs(c).edit().clear().commit()
    }
  }

  fun resetForAccount(c: Context) = synchronized(lock) { prefs(c).edit().clear().commit() }

  fun save(c: Context, expected: Ticket, payload: JSONObject) {
    synchronized(lock) {
      // The save is dropped if the ticket changed since the caller read it.
      if (ticket(c) != expected) return
      // Used only as validation: an invalid payload throws out of `save` before anything is
      // written.
      parse(payload)
      val identity = NativeAccountScope.identity(
        payload.optString("owner"),
        payload.optString("accountMode")
      ) ?: return
      if (expected.owner != null && (expected.owner != identity.owner || expected.accountMode != identity.mode)) {
        return
      }
      val store = prefs(c)
      // A missing `serverTime` throws here.
      val time = payload.getLong("serverTime")
      // Older frames than the stored one are ignored.
      if (time < store.getLong("frameTime", 0)) return
      NativeAccountScope.confirmFrame(c, identity)
      val editor = store.edit().putString("frame", payload.toString()).putLong("frameTime", time)
      // The clock is recorded only for a strictly newer frame or when no access receipt is stored
      // yet; an equal-time frame still replaces the stored one.
      if (time > store.getLong("frameTime", 0) || !store.contains("accessReceivedElapsed")) {
        WidgetAccess.recordClock(c, editor)
      }
      editor
        .putString("owner", identity.owner)
        .putString("accountMode", identity.mode)
      editor.commit()
    }
  }

  // True when a ticket exists but the current account identity differs from it or no frame is stored.
  fun needsScopeProof(c: Context) = synchronized(lock) {
    val store = prefs(c)
    val ticket = ticket(c)
    // When no current identity exists, this is true unless the ticket's owner and mode are both
    // null.
    ticket != null && (
      NativeAccountScope.current(c).let { it?.owner != ticket.owner || it?.mode != ticket.accountMode } ||
        !store.contains("frame")
    )
  }

  fun frame(c: Context): Frame = synchronized(lock) {
    val ticket = ticket(c)
    // The stored frame is ignored unless a valid ticket exists; a frame that fails to parse
    // becomes the empty frame.
    val raw = if (ticket != null) prefs(c).getString("frame", null) else null
    val stored = raw?.let { runCatching { parse(JSONObject(it)) }.getOrNull() } ?: empty
    // Local profiles are joined with their cached schedules by profile id.
    val addressCatalogue = LegacyAddresses.payload(c)
    val addresses = addressCatalogue?.getJSONArray("profiles")
    val local = if (addressCatalogue != null && addresses != null) {
      // Profiles without a schedule get null fields, which `JSONObject.put` removes.
      val scheduleJson = LegacyAddresses.schedule(c)
      val schedules = buildList { for (index in 0 until scheduleJson.length()) scheduleJson.optJSONObject(index)?.let(::add) }
        .associateBy { it.optString("id") }
      val joined = JSONArray()
      for (index in 0 until addresses.length()) {
        val profile = addresses.getJSONObject(index)
        val schedule = schedules[profile.getString("id")]
        profile.put("addressId", schedule?.optString("addressId"))
        profile.put("snapshot", schedule?.optJSONObject("snapshot"))
        profile.put("days", schedule?.optJSONArray("days"))
        profile.put("lineId", schedule?.optString("lineId"))
        profile.put("groupCode", schedule?.optString("groupCode"))
        joined.put(profile)
      }
      parse(JSONObject().put("schemaVersion", 1).put("profiles", joined)).rows
    } else {
      null
    }.orEmpty()
    val combined = mergeRows(
      stored,
      local,
      listOfNotNull(ticket?.active, stored.active, profileId(addressCatalogue?.optString("active")))
    )
    // Detailed access keeps sensor readings and up to 10 homes; otherwise readings are dropped and
    // 2 homes are kept.
    val detailed = WidgetAccess.decision(c, WidgetChoice.DETAILED) == WidgetAccessDecision.ALLOWED
    val noEstimate = if (detailed) {
      combined
    } else {
      // Without detailed access the sensor power readings are dropped.
      combined.visible(combined.rows.map { it.copy(sensorPower = null) })
    }
    limitHomes(noEstimate, if (detailed) 10 else 2)
  }

  // Keeps rows of at most `limit` distinct homes; further rows of an already kept home stay.
  internal fun limitHomes(frame: Frame, limit: Int): Frame {
    val seen = mutableSetOf<String>()
    // Homes are keyed by address id, then label, then profile id, with no borrowing. With limit 2,
    // rows of homes A, B, A, C keep A, B, A and drop C.
    val bounded = frame.rows.filter { row ->
      val identity = addressId(row)?.let { "address:$it" }
        ?: addressLabel(row)?.let { "label:$it" }
        ?: "profile:${row.id}"
      if (identity !in seen) {
        if (seen.size >= limit) return@filter false
        seen.add(identity)
      }
      true
    }
    // `visible` re-picks the active row and weather for the rows that remain.
    return frame.visible(bounded)
  }
}
