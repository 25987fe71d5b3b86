/*
 * Wraps the server's JSON endpoints over HttpURLConnection and keeps the session state in Store.
 * Every request is built by conn, which adds the stored cookie. It is then passed to read, which
 * turns status codes into exceptions and returns the body text. login must succeed first, because
 * it saves the cookie and email that every later call reuses. The other methods parse the JSON
 * into Account, Car or a session id, and fall back to defaults for absent fields.
 */
package com.symetra.collector

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** HTTP เล็ก ๆ ด้วย HttpURLConnection (ไม่ต้องพึ่งไลบรารี) คุม session cookie เอง */
class Api(private val store: Store) {

    /**
     * read throws this for any 401, so callers can tell an expired session apart from other HTTP
     * failures.
     */
    class Unauthorized : Exception("ต้องเข้าสู่ระบบใหม่")
    /**
     * Only login throws this, replacing Unauthorized when the login POST itself is rejected.
     */
    class BadCredentials(msg: String) : Exception(msg)

    private fun conn(path: String, method: String, body: String? = null): HttpURLConnection {
        /**
         * path is appended directly to store.baseUrl, so it carries its own leading slash.
         */
        val c = (URL(store.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Encoding", "gzip")
            store.cookie?.let { setRequestProperty("Cookie", it) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body sends the request, so every header has to be set before this
                // line inside apply.
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        return c
    }

    private fun read(c: HttpURLConnection): String {
        val code = c.responseCode
        // For error codes the body comes from errorStream, which can be null; txt then becomes an
        // empty string.
        val stream = if (code >= 400) c.errorStream else c.inputStream
        val enc = c.contentEncoding
        // ขอ gzip ไว้เอง จึงต้อง decompress เองเมื่อเซิร์ฟเวอร์ตอบเป็น gzip
        val txt = stream?.let {
            val s = if (enc != null && enc.contains("gzip", ignoreCase = true)) GZIPInputStream(it) else it
            BufferedReader(InputStreamReader(s)).use { r -> r.readText() }
        } ?: ""
        // The body is read before throwing, and 401 is tested before the generic check so it gets
        // its own exception type.
        if (code == 401) throw Unauthorized()
        // Only the first 200 characters of the body go into the message, which keeps a long HTML
        // error page short.
        if (code >= 400) throw RuntimeException("HTTP $code: ${txt.take(200)}")
        return txt
    }

    /** ตั้ง session cookie แล้ว return email ผู้ใช้ */
    fun login(email: String, password: String): String {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val c = conn("/api/auth/login", "POST", body)
        // Here a 401 means a wrong email or password rather than an expired session; other errors
        // propagate unchanged.
        try { read(c) } catch (e: Unauthorized) {
            throw BadCredentials("อีเมลหรือรหัสผ่านไม่ถูกต้อง")
        }
        // Headers are read after the body. If no matching cookie arrives, nothing is written to
        // Store.
        val set = c.headerFields["Set-Cookie"]?.firstOrNull { it.startsWith("neta_session=") }
            ?: throw RuntimeException("เซิร์ฟเวอร์ไม่ได้ส่ง cookie กลับมา")
        // เก็บเฉพาะ name=value ตัด attribute (HttpOnly; Path; Max-Age) ออก
        store.cookie = set.substringBefore(";")
        store.email = email.trim()
        return store.email
    }

    data class Car(val id: Int, val label: String, val battery: String)
    data class Account(val email: String, val name: String, val plan: String, val expiresAt: String?, val lapsed: Boolean, val role: String)

    /** GET /api/account → บัญชีและแพ็กเกจของผู้ใช้ */
    fun account(): Account {
        val o = JSONObject(read(conn("/api/account", "GET")))
        /**
         * A missing user or subscription object becomes empty, so every field falls back: email
         * from Store, plan "basic", role "user", lapsed false.
         */
        val u = o.optJSONObject("user") ?: JSONObject()
        val sub = o.optJSONObject("subscription") ?: JSONObject()
        return Account(
            email = u.optString("email", store.email),
            name = u.optString("name", "").takeIf { it.isNotBlank() && it != "null" }.orEmpty(),
            plan = sub.optString("plan", "basic"),
            expiresAt = sub.optString("expiresAt", "").takeIf { it.isNotBlank() && it != "null" },
            lapsed = sub.optBoolean("lapsed", false),
            role = u.optString("role", "user")
        )
    }

    /** GET /api/cars → รถของผู้ใช้ */
    fun cars(): List<Car> {
        val o = JSONObject(read(conn("/api/cars", "GET")))
        val arr = o.optJSONArray("cars") ?: JSONArray()
        return (0 until arr.length()).map {
            val ch = arr.getJSONObject(it)
            // A missing id becomes 0 and a missing battery becomes "nmc"; a non-object element
            // makes getJSONObject throw.
            Car(ch.optInt("id"), ch.optString("label"), ch.optString("battery", "nmc"))
        }
    }

    /** ส่ง sample → คืน sessionId ที่ server ตอบกลับ (0 ถ้าไม่มี) */
    fun postSample(s: PendingSample): Long {
        val readings = JSONArray().apply {
            s.readings.forEach { put(JSONObject().put("id", it.id).put("raw", it.raw)) }
        }
        val body = JSONObject()
            .put("carId", s.carId)
            .put("deviceName", s.deviceName)
            .put("source", "android")
            .put("appVersion", "1.56")
            .put("ts", s.ts)
            .put("readings", readings)
        // sessionId is sent only when the sample has one. The reply's id comes back as 0 when the
        // server omits it.
        s.sessionId?.let { body.put("sessionId", it) }
        val resp = JSONObject(read(conn("/api/readings", "POST", body.toString())))
        return resp.optLong("sessionId", 0L)
    }

    /** ส่งปิด session (best-effort) */
    fun endSession(sessionId: Long) {
        // Every failure is swallowed here, including Unauthorized, so ending a session never
        // interrupts the caller.
        try {
            val body = JSONObject().put("sessionId", sessionId).toString()
            read(conn("/api/readings", "PATCH", body))
        } catch (_: Exception) { /* ไม่เป็นไร */ }
    }
}
