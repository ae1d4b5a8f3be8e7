/*
 * Backend replacement: a small working stand-in for the server at start_url's origin, which the
 * app's native code calls and which can't be had here. It serves HTTPS on the loopback, port 443,
 * with the certificate in stubs/localhost.p12; runs trust it through stubs/truststore.p12, given
 * to the JVM as its trust store. It reads its data from the JSON file given at start, again on
 * every request so that a changed file shows at once, and keeps in memory what the endpoints
 * record: push tokens, widget-sync registrations, notification receipts and identity reports.
 *
 * Data file: {"accounts": [{"owner", "mode" (guest|personal|demo), "leases", "revokedLeases",
 * "proUntil", "donateUntil" (epoch ms, 0 when unpaid), "addresses": [{"id", "name", "label",
 * "group", "ref": {department, cityId, streetId, house}, "outages": [{"start", "end" (epoch ms),
 * "kind" (hourly|planned|unplanned|emergency)}]}], "installations": [{"id", "credential"}],
 * "sessions": [{"cookie", "csrf", "expiresAt" (epoch s)}]}], "weather": {"temperature", "code"},
 * "intents": [{"id", "installation", "payload"}]}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Backend(val data: File, port: Int = 443) {
    private val zone = java.time.ZoneId.of("Europe/Kyiv")
    /** Push tokens by installation id, as registered at android-notification. */
    val tokens = ConcurrentHashMap<String, String>()
    /** Widget-sync registrations by installation id: the owner and the token. */
    val registrations = ConcurrentHashMap<String, JSONObject>()
    /** Notification receipts as "intentId:state", in the order they came. */
    val receipts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Identity reports that carried the session's csrf token. */
    val identities: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, PASSWORD) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/") { exchange ->
            val (status, body) = runCatching { route(exchange) }.getOrElse { 500 to JSONObject().put("error", it.toString()) }
            val bytes = (body?.toString() ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val state = JSONObject(data.readText())
        val text = exchange.requestBody.use { it.readBytes().decodeToString() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { lease(state, it) }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/v1/android-widget" -> if (account == null) 401 to null else 200 to frame(state, account, body)
            "POST /api/v1/android-widget-legacy" -> 200 to JSONObject().put("results", JSONArray(
                body.getJSONArray("refs").objects().map { ref -> legacy(state, ref) ?: JSONObject.NULL },
            ))
            "POST /api/v1/android-widget-sync" -> if (account == null) 401 to null else sync(account, body)
            "POST /api/v1/android-notification" -> if (account == null) 401 to null else notification(state, account, body)
            "GET /api/session" -> 200 to JSONObject().put("session", session(state, exchange)?.let { (owner, session) ->
                JSONObject()
                    .put("user", JSONObject().put("id", owner.getString("owner")))
                    .put("accountMode", owner.getString("mode"))
                    .put("csrf_token", session.getString("csrf"))
                    .put("access_token", session.getString("csrf"))
                    .put("expires_at", session.getDouble("expiresAt"))
            } ?: JSONObject.NULL)
            "POST /api/v1/identity" -> {
                val csrf = session(state, exchange)?.second?.getString("csrf")
                if (csrf == null || exchange.requestHeaders.getFirst("X-Callatix-CSRF") != csrf) 403 to null
                else { identities += body; 200 to JSONObject().put("ok", true) }
            }
            else -> 404 to null
        }
    }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

    private fun lease(state: JSONObject, lease: String) = state.optJSONArray("accounts").objects().firstOrNull { account ->
        account.optJSONArray("leases").let { leases -> (0 until (leases?.length() ?: 0)).any { leases!!.getString(it) == lease } } &&
            account.optJSONArray("revokedLeases")?.let { revoked -> (0 until revoked.length()).none { revoked.getString(it) == lease } } != false
    }

    private fun session(state: JSONObject, exchange: HttpExchange): Pair<JSONObject, JSONObject>? {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map(String::trim)
        for (account in state.optJSONArray("accounts").objects()) {
            account.optJSONArray("sessions").objects()
                .firstOrNull { it.getString("cookie") in cookies && it.getLong("expiresAt") * 1000 > System.currentTimeMillis() }
                ?.let { return account to it }
        }
        return null
    }

    /** The account's widget frame: today and tomorrow of each address, as WidgetCache reads it. */
    private fun frame(state: JSONObject, account: JSONObject, request: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val addresses = account.optJSONArray("addresses").objects()
        val active = request.optString("active").takeIf { id -> addresses.any { it.getString("id") == id } }
            ?: addresses.firstOrNull()?.getString("id")
        val owner = account.getString("owner")
        return JSONObject()
            .put("schemaVersion", 1)
            .put("serverTime", now)
            .put("owner", owner)
            .put("accountMode", account.getString("mode"))
            .put("active", active ?: JSONObject.NULL)
            .put("weather", state.optJSONObject("weather")?.let { JSONObject(it.toString()).put("checkedAt", now) } ?: JSONObject.NULL)
            .put("profiles", JSONArray(addresses.map { address ->
                JSONObject()
                    .put("id", address.getString("id"))
                    .put("name", address.optString("name"))
                    .put("label", address.optString("label"))
                    .put("groupCode", address.optString("group"))
                    .put("days", days(address.optJSONArray("outages").objects(), now))
            }))
            // A proof is good for a day at most, so the paid periods it reports end within a day.
            .put("widgetAccess", JSONObject()
                .put("schemaVersion", 1)
                .put("owner", owner)
                .put("checkedAt", now)
                .put("proKnown", true)
                .put("donateKnown", true)
                .put("proUntil", minOf(account.optLong("proUntil"), now + DAY).takeIf { it > now } ?: 0L)
                .put("donateUntil", minOf(account.optLong("donateUntil"), now + DAY).takeIf { it > now } ?: 0L))
    }

    /** One character a half hour: 'c' with power, else the first letter of the outage's kind. */
    private fun days(outages: List<JSONObject>, now: Long): JSONArray {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        fun kindAt(at: Long) = outages.firstOrNull { it.getLong("start") <= at && at < it.getLong("end") }
        return JSONArray((0L..1L).map { offset ->
            val date: LocalDate = today.plusDays(offset)
            val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val bands = (start until end step HALF_HOUR).joinToString("") { slot ->
                kindAt(slot + HALF_HOUR / 2)?.getString("kind")?.take(1) ?: "c"
            }
            JSONObject()
                .put("date", date.toString())
                .put("bands", bands)
                .put("reference", false)
                .put("freshUntil", now + HOUR)
                .putOpt("countdown", if (offset == 0L) countdown(outages, now) else null)
        })
    }

    /** The next change from now: the end of the outage in progress, else the next one's start. */
    private fun countdown(outages: List<JSONObject>, now: Long): JSONObject? {
        val sorted = outages.sortedBy { it.getLong("start") }
        val current = sorted.firstOrNull { it.getLong("start") <= now && now < it.getLong("end") }
        val target = if (current != null) {
            // Back-to-back outages are one outage.
            var end = current.getLong("end")
            sorted.filter { it.getLong("start") > current.getLong("start") }.forEach { if (it.getLong("start") <= end) end = maxOf(end, it.getLong("end")) }
            end
        } else sorted.firstOrNull { it.getLong("start") > now }?.getLong("start") ?: return null
        return JSONObject()
            .put("transition", if (current != null) "restore" else "outage")
            .put("target", target)
            .put("validUntil", target)
    }

    private fun legacy(state: JSONObject, ref: JSONObject): JSONObject? {
        val now = System.currentTimeMillis()
        val address = state.optJSONArray("accounts").objects().flatMap { it.optJSONArray("addresses").objects() }
            .firstOrNull { address ->
                address.optJSONObject("ref")?.let { own -> REF.all { own.optString(it) == ref.optString(it) } } == true
            } ?: return null
        return JSONObject()
            .put("addressId", address.getString("id"))
            .put("groupCode", address.optString("group"))
            .put("days", days(address.optJSONArray("outages").objects(), now))
    }

    private fun sync(account: JSONObject, body: JSONObject): Pair<Int, JSONObject?> {
        val installation = body.getString("installationId")
        when (body.getString("action")) {
            "register" -> registrations[installation] = JSONObject()
                .put("owner", account.getString("owner"))
                .put("token", body.getString("token"))
                .put("scope", registrations[installation]?.optString("scope") ?: random(32))
            "revoke" -> registrations.remove(installation)
            else -> return 400 to null
        }
        return 200 to JSONObject().put("ok", true).putOpt("scope", registrations[installation]?.getString("scope"))
    }

    private fun notification(state: JSONObject, account: JSONObject, body: JSONObject): Pair<Int, JSONObject?> {
        val installation = account.optJSONArray("installations").objects().firstOrNull {
            it.getString("id") == body.optString("installationId") && it.getString("credential") == body.optString("credential")
        } ?: return 403 to null
        return when (body.getString("action")) {
            "register" -> {
                tokens[installation.getString("id")] = body.getString("token")
                200 to JSONObject().put("ok", true).put("credential", installation.getString("credential"))
            }
            "receipt" -> {
                val id = body.getString("intentId")
                val intent = state.optJSONArray("intents").objects()
                    .firstOrNull { it.getString("id") == id && it.getString("installation") == installation.getString("id") }
                    ?: return 404 to null
                val stateName = body.getString("state")
                if (stateName !in setOf("received", "displayed")) return 400 to null
                val shown = "$id:displayed" in receipts
                receipts += "$id:$stateName"
                if (stateName == "displayed") 200 to JSONObject().put("ok", true)
                else 200 to JSONObject().put("displayAllowed", !shown).put("payload", intent.getJSONObject("payload"))
            }
            else -> 400 to null
        }
    }

    private fun random(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    companion object {
        private val PASSWORD = "callatix".toCharArray()
        private val REF = listOf("department", "cityId", "streetId", "house")
        private const val HALF_HOUR = 30 * 60_000L
        private const val HOUR = 60 * 60_000L
        private const val DAY = 24 * HOUR

        /** Runs the replacement on its own with the data file given as the first argument. */
        @JvmStatic
        fun main(args: Array<String>) {
            Backend(File(args.getOrElse(0) { "stubs/backend-data.json" }))
            println("Backend replacement on https://localhost/")
        }
    }
}
