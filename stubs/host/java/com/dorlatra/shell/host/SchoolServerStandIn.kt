/*
 * Stands in for the school's server (its web portal and the biometric API the app calls), which
 * can't be had here: a small HTTP server bound to loopback. It registers devices and hands out
 * sync credentials per device, checks the HMAC-SHA256 signature on sync calls (401 when wrong),
 * keeps the attendance logs, templates and crash reports that arrive where a test or the start can
 * read them, and answers a plain GET of "/" with a portal page (the settings dialog's Test URL).
 */
package com.dorlatra.shell.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class SchoolServerStandIn {
    class Device(val deviceUuid: String, val apiKey: String, val apiSecret: String)

    /** One item that arrived (a log, a template or a crash report), with who sent it. */
    class Received(val deviceUuid: String?, val schoolSlug: String?, val bearerToken: String?, val item: JSONObject)

    val devices = ConcurrentHashMap<String, Device>()
    val attendanceLogs = CopyOnWriteArrayList<Received>()
    val templates = CopyOnWriteArrayList<Received>()
    val crashReports = CopyOnWriteArrayList<Received>()

    /** Every call answered, as "METHOD /path STATUS". */
    val requests = CopyOnWriteArrayList<String>()

    /** While set, every call is answered with this status and does nothing (e.g. 503). */
    @Volatile
    var failStatus: Int? = null

    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** "http://127.0.0.1:PORT", set by start() and kept after stop(). */
    lateinit var baseUrl: String
        private set

    fun start(): SchoolServerStandIn {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        created.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        created.start()
        server = created
        baseUrl = "http://127.0.0.1:${created.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, response) = runCatching { route(exchange, path, body) }
            .getOrElse { 400 to JSONObject().put("error", it.message ?: "bad request").toString() }
        requests += "${exchange.requestMethod} $path $status"
        val bytes = response.toByteArray(Charsets.UTF_8)
        val html = exchange.requestMethod == "GET" && status == 200
        exchange.responseHeaders.add("Content-Type", if (html) "text/html; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, body: String): Pair<Int, String> {
        failStatus?.let { return it to JSONObject().put("error", "unavailable").toString() }
        val headers = exchange.requestHeaders
        val slug = headers.getFirst("X-School-Slug")
        val token = headers.getFirst("Authorization")?.removePrefix("Bearer ")
        val sync = SYNC_PATH.matchEntire(path)
        return when {
            exchange.requestMethod == "GET" && path == "/" -> 200 to portalPage(exchange)
            exchange.requestMethod != "POST" -> 404 to error("not_found")
            path == "/api/biometric/devices/register" -> register(JSONObject(body), slug)
            path == "/api/telemetry/crashes" -> {
                val reports = JSONObject(body).getJSONArray("reports")
                crashReports += items(reports).map { Received(null, slug, token, it) }
                200 to JSONObject().put("accepted", reports.length()).toString()
            }
            sync != null -> {
                val deviceUuid = sync.groupValues[1]
                if (!signatureValid(deviceUuid, headers.getFirst("X-Api-Key"), headers.getFirst("X-Timestamp"),
                        headers.getFirst("X-Signature"), body)) {
                    return 401 to error("invalid_signature")
                }
                val kind = sync.groupValues[2]
                val received = items(JSONObject(body).getJSONArray(if (kind == "attendance") "logs" else "templates"))
                    .map { Received(deviceUuid, slug, token, it) }
                (if (kind == "attendance") attendanceLogs else templates) += received
                200 to JSONObject().put("accepted", received.size).toString()
            }
            else -> 404 to error("not_found")
        }
    }

    // Credentials are made on a device's first registration; registering again hands out the same pair.
    private fun register(request: JSONObject, slug: String?): Pair<Int, String> {
        val deviceUuid = request.optString("device_uuid", "")
        if (deviceUuid.isBlank()) return 422 to error("device_uuid_required")
        val device = devices.computeIfAbsent(deviceUuid) { Device(it, "key-${randomHex(12)}", randomHex(32)) }
        val response = JSONObject()
            .put(
                "device",
                JSONObject()
                    .put("device_uuid", device.deviceUuid)
                    .put("device_name", request.optString("device_name", ""))
                    .put("school_slug", slug ?: JSONObject.NULL)
                    .put("status", "active"),
            )
            .put("sync_auth", JSONObject().put("api_key", device.apiKey).put("api_secret", device.apiSecret))
        return 200 to response.toString()
    }

    private fun signatureValid(deviceUuid: String, apiKey: String?, timestamp: String?, signature: String?, body: String): Boolean {
        val device = devices[deviceUuid] ?: return false
        if (apiKey != device.apiKey || timestamp == null || signature == null) return false
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(device.apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = mac.doFinal("$timestamp.$body".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(expected.toByteArray(), signature.lowercase().toByteArray())
    }

    private fun portalPage(exchange: HttpExchange): String {
        val school = exchange.requestURI.query.orEmpty().split("&")
            .firstOrNull { it.startsWith("school=") }?.substringAfter("=") ?: "main"
        return "<!DOCTYPE html><html><head><title>School portal</title></head>" +
            "<body><h1>School portal</h1><p>School: ${school.filter { it.isLetterOrDigit() || it == '-' }}</p></body></html>"
    }

    private fun items(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    private fun error(code: String) = JSONObject().put("error", code).toString()

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        val SYNC_PATH = Regex("/api/biometric/devices/([^/]+)/(attendance|templates)")
    }
}
