// Stand-in for the app's backend (the real one cannot be had here): a small HTTP server on
// 127.0.0.1 that serves, from the data files in stubs/data, the calls the app makes.
package com.zoho.iot.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/**
 * The backend stand-in. [start] binds an ephemeral port on 127.0.0.1; [url] is then the domain to
 * put in Prefs "domainurl". Every request is kept in [requests].
 *
 * - `GET /api/v1/modules/<module>/records[?filter=<json>]`: the module's records from records.json
 *   that meet the filter's conditions (text, list, date, date-time and time comparators, "between"
 *   and the value tokens included), as `{"data":[…],"info":{"count":n}}`.
 * - `GET /api/v1/sigma_extensions/<id>`: `{"sigma_extensions":{…}}` from sigma_extensions.json.
 * - `POST /wms/pubsub/<key>/subscribe` (form fields pskey, opr, service, scope, type): kept in
 *   [wmsSubscriptions].
 * - `GET /iotmobilesigma/extension/<id>` and `GET /headless-iot/extension/<id>`: the extension's page,
 *   sigma_form.html filled in.
 * - A request without an accepted `Zoho-oauthtoken` (accounts.json) gets a 302 to the HTML sign-in
 *   page. While [orgHost] is set, a request for another host gets the domain-moved page: a 200 HTML
 *   page with a Location on [orgHost]. With [delayMillis] the server waits before answering.
 *   Bodies are gzipped when the request accepts gzip.
 */
class StubBackend(private val dataDir: File = File("stubs/data")) {

    data class RecordedRequest(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, List<String>>,
        val body: String,
    ) {
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    private class Reply(val code: Int, val contentType: String, val body: String, val location: String? = null)

    private lateinit var server: HttpServer
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val wmsSubscriptions: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** "host:port" that the org lives on; requests for another host are sent there. */
    @Volatile var orgHost: String? = null
    @Volatile var delayMillis: Long = 0

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): StubBackend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val rawQuery = exchange.requestURI.rawQuery
        val recorded = RecordedRequest(
            method = exchange.requestMethod,
            host = exchange.requestHeaders.getFirst("Host") ?: "",
            path = exchange.requestURI.path,
            query = parseForm(rawQuery),
            headers = exchange.requestHeaders.toMap(),
            body = exchange.requestBody.readBytes().toString(Charsets.UTF_8),
        )
        requests += recorded
        if (delayMillis > 0) Thread.sleep(delayMillis)
        val reply = route(recorded, rawQuery)
        var bytes = reply.body.toByteArray()
        if (reply.location != null) exchange.responseHeaders.add("Location", reply.location)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        if (recorded.header("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(request: RecordedRequest, rawQuery: String?): Reply {
        val org = orgHost
        if (org != null && !request.host.equals(org, true)) {
            val target = "http://$org${request.path}" + (rawQuery?.let { "?$it" } ?: "")
            return Reply(200, HTML, readData("domain_moved.html"), location = target)
        }
        val segments = request.path.trim('/').split('/')
        if (segments == listOf("accounts", "signin")) return Reply(200, HTML, readData("signin.html"))
        val token = request.header("Authorization")?.removePrefix("Zoho-oauthtoken ")?.trim()
        if (token.isNullOrEmpty() || !readJson("accounts.json").getAsJsonObject("tokens").has(token)) {
            return Reply(302, HTML, readData("signin.html"), location = "/accounts/signin")
        }
        return when {
            request.method == "GET" && segments.size == 5 && segments.take(3) == listOf("api", "v1", "modules") && segments[4] == "records" ->
                records(segments[3], request.query["filter"])
            request.method == "GET" && segments.size == 4 && segments.take(3) == listOf("api", "v1", "sigma_extensions") ->
                sigmaExtension(segments[3])
            request.method == "POST" && segments.size == 4 && segments[0] == "wms" && segments[1] == "pubsub" && segments[3] == "subscribe" ->
                wmsSubscribe(segments[2], parseForm(request.body))
            request.method == "GET" && segments.size == 3 && segments[0] in listOf("iotmobilesigma", "headless-iot") && segments[1] == "extension" ->
                sigmaFormPage(segments[2])
            else -> error(404, "No such API: ${request.method} ${request.path}")
        }
    }

    private fun records(module: String, filter: String?): Reply {
        val all = readJson("records.json").getAsJsonArray(module) ?: return error(404, "No such module: $module")
        val matching = try {
            val condition = filter?.let { JsonParser.parseString(it).asJsonObject }
            all.map { it.asJsonObject }.filter { condition == null || RecordFilter(condition).matches(it) }
        } catch (e: Exception) {
            return error(400, "Invalid filter: ${e.message}")
        }
        val data = JsonArray().apply { matching.forEach { add(it) } }
        val info = JsonObject().apply { addProperty("count", matching.size) }
        return Reply(200, JSON, JsonObject().apply { add("data", data); add("info", info) }.toString())
    }

    private fun sigmaExtension(id: String): Reply {
        val extension = readJson("sigma_extensions.json").getAsJsonObject(id) ?: return error(404, "Sigma extension not found")
        return Reply(200, JSON, JsonObject().apply { add("sigma_extensions", extension) }.toString())
    }

    private fun wmsSubscribe(key: String, form: Map<String, String>): Reply {
        val pskey = form["pskey"]
        val opr = form["opr"]
        if (pskey != key || opr.isNullOrEmpty() || form["service"].isNullOrEmpty() || form["scope"].isNullOrEmpty()) {
            return error(400, "pskey, opr, service and scope are required; pskey must match the URL")
        }
        if (opr == "unsubscribe") wmsSubscriptions.remove(key) else wmsSubscriptions.add(key)
        val reply = JsonObject().apply {
            addProperty("status", "success")
            addProperty("pskey", key)
            addProperty("opr", opr)
            addProperty("subscriptions", wmsSubscriptions.size)
        }
        return Reply(200, JSON, reply.toString())
    }

    private fun sigmaFormPage(id: String): Reply {
        val extension = readJson("sigma_extensions.json").getAsJsonObject(id) ?: return Reply(404, HTML, readData("signin.html").replace("Sign in to continue", "Not found"))
        val appObj = extension.getAsJsonObject("extension_meta").getAsJsonObject("appObj")
        val page = readData("sigma_form.html")
            .replace("{{name}}", extension.get("name").asString)
            .replace("{{id}}", id)
            .replace("{{version}}", appObj.get("version").asString)
        return Reply(200, HTML, page)
    }

    private fun error(code: Int, message: String) = Reply(
        code, JSON,
        JsonObject().apply { addProperty("status", "error"); addProperty("message", message); addProperty("code", code.toString()) }.toString(),
    )

    private fun readData(name: String): String = File(dataDir, name).readText()

    private fun readJson(name: String): JsonObject = JsonParser.parseString(readData(name)).asJsonObject

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val HTML = "text/html; charset=utf-8"
    }
}

/**
 * The app's search condition, `{"conditions":{"1":{"field":{"api_name":…},"comparator":…,"value":…}},
 * "condition_text":"(1 AND 2) OR 3"}`, applied to one record.
 */
internal class RecordFilter(private val filter: JsonObject) {
    private val conditions = filter.getAsJsonObject("conditions")
    private lateinit var tokens: List<String>
    private var position = 0

    fun matches(record: JsonObject): Boolean {
        val text = filter.get("condition_text")?.asString ?: conditions.keySet().joinToString(" AND ")
        tokens = Regex("""\(|\)|\w+""").findAll(text).map { it.value }.toList()
        position = 0
        return orExpression(record).also { require(position == tokens.size) { "bad condition_text: $text" } }
    }

    private fun orExpression(record: JsonObject): Boolean {
        var result = andExpression(record)
        while (position < tokens.size && tokens[position].equals("OR", true)) {
            position++
            result = andExpression(record) or result
        }
        return result
    }

    private fun andExpression(record: JsonObject): Boolean {
        var result = term(record)
        while (position < tokens.size && tokens[position].equals("AND", true)) {
            position++
            result = term(record) and result
        }
        return result
    }

    private fun term(record: JsonObject): Boolean {
        val token = tokens.getOrNull(position++) ?: throw IllegalArgumentException("condition_text ends early")
        if (token == "(") {
            return orExpression(record).also { require(tokens.getOrNull(position++) == ")") { "missing )" } }
        }
        val condition = conditions.getAsJsonObject(token) ?: throw IllegalArgumentException("no condition $token")
        val field = condition.getAsJsonObject("field").get("api_name").asString
        val actual = record.get(field)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val wanted = values(condition.get("value"))
        return when (val comparator = condition.get("comparator").asString) {
            "contains" -> wanted.any { actual.contains(it, ignoreCase = true) }
            "not_contains" -> wanted.none { actual.contains(it, ignoreCase = true) }
            "starts_with" -> wanted.any { actual.startsWith(it, ignoreCase = true) }
            "equal", "is" -> wanted.any { same(actual, it) }
            "not_equal", "is_not" -> wanted.none { same(actual, it) }
            "between" -> {
                val (from, to) = wanted.map { moment(it) ?: throw IllegalArgumentException("not a date or time: $it") }
                moment(actual)?.let { it >= from && it <= to } ?: false
            }
            else -> throw IllegalArgumentException("unknown comparator $comparator")
        }
    }

    /** Equal text (ignoring case), the same date, date-time or time of day, or a value token. */
    private fun same(actual: String, wanted: String): Boolean = when (wanted) {
        "\${EMPTY}" -> actual.isEmpty()
        "\${NOTEMPTY}" -> actual.isNotEmpty()
        "\${TODAY}" -> (moment(actual) as? LocalDateTime)?.toLocalDate() == LocalDate.now()
        else -> moment(actual)?.let { it == moment(wanted) } ?: actual.equals(wanted, ignoreCase = true)
    }

    /**
     * A date (as its midnight), a date-time (minutes, optional seconds) or a time of day (HH:mm, or
     * hh:mm a as the app writes a time), as the app and the records write them; null for other text.
     */
    @Suppress("UNCHECKED_CAST")
    private fun moment(text: String): Comparable<Any>? = (
        runCatching { LocalDate.parse(text).atStartOfDay() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text) }.getOrNull()
            ?: runCatching { LocalTime.parse(text) }.getOrNull()
            ?: runCatching { LocalTime.parse(text.uppercase(), DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)) }.getOrNull()
        ) as Comparable<Any>?

    /** A value is text, or a list of texts or of {key: text} picks. */
    private fun values(value: JsonElement?): List<String> = when {
        value == null || value.isJsonNull -> emptyList()
        value.isJsonArray -> value.asJsonArray.flatMap { values(it) }
        value.isJsonObject -> value.asJsonObject.entrySet().map { it.value.asString }
        else -> listOf(value.asString)
    }
}
