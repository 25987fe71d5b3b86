/*
 * Stand-in for the collector server (the real one cannot be had here): a small working server
 * on 127.0.0.1 (JDK com.sun.net.httpserver) with the endpoints Api and Updater call. Users, cars
 * and releases come from data.json; posted readings, ended sessions and sign-in tokens stay in
 * memory where tests can read and change them.
 */
package stubs.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class StubServer(dataFile: File = File("stubs/server/data.json")) {
    data class Posted(val email: String, val carId: Int, val sessionId: Long, val ts: Long, val deviceName: String, val readings: List<Pair<Int, String>>)
    data class Release(val channel: String, val versionName: String, val versionCode: Int, val apk: String)

    private val dir = dataFile.absoluteFile.parentFile
    private val data = JSONObject(dataFile.readText())
    val readings: MutableList<Posted> = CopyOnWriteArrayList()
    val endedSessions: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val releases: MutableList<Release> = CopyOnWriteArrayList(data.getJSONArray("releases").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).run { Release(getString("channel"), getString("versionName"), getInt("versionCode"), getString("apk")) } }
    })
    /** session token → email; clear it to make every cookie unknown (401). */
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    private val sessionCounter = AtomicLong()
    private var server: HttpServer? = null

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private fun user(email: String): JSONObject? = data.getJSONArray("users").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("email").equals(email.trim(), true) }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // Headers would send "Set-cookie"; the JDK client's headerFields is case-sensitive and Api reads
    // "Set-Cookie", so it goes into Headers' inner map (Unsafe: jdk.httpserver is not opened).
    @Suppress("UNCHECKED_CAST")
    private fun rawHeaders(ex: HttpExchange): MutableMap<String, List<String>> {
        val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        return u.getObject(ex.responseHeaders, u.objectFieldOffset(Headers::class.java.getDeclaredField("map"))) as MutableMap<String, List<String>>
    }

    private fun err(msg: String) = JSONObject().put("error", msg)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().decodeToString()
        try { route(ex, ex.requestMethod, ex.requestURI.path, text) } catch (e: Exception) { send(ex, 500, err(e.toString())) }
    }

    private fun route(ex: HttpExchange, method: String, path: String, text: String) {
        if (method == "POST" && path == "/api/auth/login") {
            val b = JSONObject(text)
            val u = user(b.optString("email")) ?: return send(ex, 401, err("invalid credentials"))
            if (u.getString("password") != b.optString("password")) return send(ex, 401, err("invalid credentials"))
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = u.getString("email")
            rawHeaders(ex)["Set-Cookie"] = listOf("neta_session=$token; Path=/; HttpOnly")
            return send(ex, 200, JSONObject().put("email", u.getString("email")))
        }
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("neta_session=") }?.substringAfter("=")
        val email = token?.let { tokens[it] } ?: return send(ex, 401, err("unauthorized"))
        val u = user(email)!!
        val cars = u.getJSONArray("cars")
        val apk = Regex("/api/app/apk(/[^/]+/\\d+)").matchEntire(path)
        when {
            method == "GET" && apk != null -> {
                val r = releases.firstOrNull { "/${it.channel}/${it.versionCode}" == apk.groupValues[1] }
                val f = r?.let { File(dir, it.apk) }?.takeIf { it.isFile } ?: return send(ex, 404, err("not found"))
                send(ex, 200, f.readBytes(), "application/vnd.android.package-archive")
            }
            method == "GET" && path == "/api/account" -> {
                val exp = u.getString("expiry")
                send(ex, 200, JSONObject()
                    .put("user", JSONObject().put("email", email).put("name", u.getString("name")).put("role", u.getString("role")))
                    .put("subscription", JSONObject().put("plan", u.getString("plan")).put("expiresAt", exp)
                        .put("lapsed", LocalDate.parse(exp).isBefore(LocalDate.now()))))
            }
            method == "GET" && path == "/api/cars" -> send(ex, 200, JSONObject().put("cars", cars))
            method == "POST" && path == "/api/readings" -> {
                val b = JSONObject(text)
                val carId = b.getInt("carId")
                if ((0 until cars.length()).none { cars.getJSONObject(it).getInt("id") == carId }) return send(ex, 403, err("not your car"))
                val sid = if (b.has("sessionId")) b.getLong("sessionId") else sessionCounter.incrementAndGet()
                val arr = b.optJSONArray("readings") ?: JSONArray()
                val list = (0 until arr.length()).map { arr.getJSONObject(it).let { r -> r.getInt("id") to r.getString("raw") } }
                readings.add(Posted(email, carId, sid, b.optLong("ts"), b.optString("deviceName"), list))
                send(ex, 200, JSONObject().put("sessionId", sid))
            }
            method == "PATCH" && path == "/api/readings" -> {
                endedSessions.add(JSONObject(text).getLong("sessionId"))
                send(ex, 200, JSONObject().put("ok", true))
            }
            method == "GET" && path == "/api/app/release" -> {
                val ch = ex.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("channel=") }?.substringAfter("=") ?: "diag"
                val r = releases.filter { it.channel == ch }.maxByOrNull { it.versionCode }
                send(ex, 200, if (r == null) JSONObject() else JSONObject().put("versionName", r.versionName)
                    .put("versionCode", r.versionCode).put("apk", "/api/app/apk/${r.channel}/${r.versionCode}"))
            }
            else -> send(ex, 404, err("not found"))
        }
    }
}
