/*
 * Sends JSON requests to a backend whose base URL comes from NyavuApi.base, and keeps a session
 * cookie jar in the "nyavu" shared preferences. call builds each JSON request, attaches the stored
 * cookies and writes an optional JSON body. It then reads the status, merges any Set-Cookie
 * headers back into the jar and returns the status with the body text. bulk repeats the same
 * cookie steps but sends a multipart body it builds by hand. The endpoint helpers wrap call, and
 * logout empties the jar once the server has replied.
 */
package ke.nyavu.shusha

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Tiny JSON-over-HTTP client for the Nyavu backend. No third-party deps. */
object Api {

    /**
     * Response keeps the raw body text; json() and array() parse it only when called, so an empty
     * or non-JSON body throws at that point, not when the response is built.
     */
    data class Response(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        fun json(): JSONObject = JSONObject(body)
        fun array(): JSONArray = JSONArray(body)
    }

    private const val PREFS = "nyavu"
    private const val COOKIE_KEY = "cookies"

    private fun base(context: Context): String = NyavuApi.base(context).trimEnd('/')

    /**
     * Rebuilds a map from the stored "k=v; k=v" string; pieces with no '=' or with an empty name
     * (index 0) are dropped, so an empty store gives an empty map.
     */
    private fun cookies(context: Context): Map<String, String> {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(COOKIE_KEY, "") ?: ""
        return raw.split("; ").mapNotNull {
            val i = it.indexOf('=')
            if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
    }

    /**
     * Merges new cookies into the jar: only the name=value text before the first ';' of each
     * header is kept and attributes are dropped, so "sid=abc; Path=/" stores sid=abc, and a
     * repeated name replaces the older value.
     */
    private fun storeCookies(context: Context, headers: List<String>) {
        if (headers.isEmpty()) return
        val jar = cookies(context).toMutableMap()
        for (h in headers) {
            val pair = h.substringBefore(';')
            val i = pair.indexOf('=')
            if (i > 0) jar[pair.substring(0, i).trim()] = pair.substring(i + 1).trim()
        }
        val header = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(COOKIE_KEY, header).apply()
    }

    fun call(context: Context, path: String, method: String = "GET",
             payload: JSONObject? = null, timeoutMs: Int = 15000): Response {
        // The path is appended to the base after its trailing '/' is trimmed, so paths passed in
        // should start with "/".
        val conn = (URL(base(context) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            val c = cookies(context)
            if (c.isNotEmpty()) {
                setRequestProperty("Cookie", c.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body here, inside apply, begins sending the request, so every header
                // has to be set before this line.
                outputStream.use { it.write(payload.toString().toByteArray()) }
            }
        }
        // responseCode blocks until the server answers, so call must run off the main thread on
        // Android.
        val code = conn.responseCode
        storeCookies(context, conn.headerFields["Set-Cookie"] ?: emptyList())
        // Error bodies come from errorStream, which can be null; the elvis below then gives an
        // empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        return Response(code, body)
    }

    fun predict(context: Context, url: String) =
        call(context, "/api/predict", "POST", JSONObject().put("url", url))

    /** Uploads the URLs as a one-per-line text file to /api/scan/bulk (multipart). */
    fun bulk(context: Context, urls: List<String>, timeoutMs: Int = 60000): Response {
        val boundary = "----nyavu" + System.nanoTime()
        // URLs are joined one per line, so an empty list uploads an empty file part.
        val body = urls.joinToString("\n")
        val preamble = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"list.csv\"\r\n" +
            "Content-Type: text/csv\r\n\r\n").toByteArray()
        val closing = "\r\n--$boundary--\r\n".toByteArray()

        val conn = (URL(base(context) + "/api/scan/bulk").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            val c = cookies(context)
            if (c.isNotEmpty()) {
                setRequestProperty("Cookie", c.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }
        // The preamble, the file text and the closing boundary must go out in this order to form a
        // valid multipart body.
        conn.outputStream.use {
            it.write(preamble)
            it.write(body.toByteArray())
            it.write(closing)
        }
        val code = conn.responseCode
        storeCookies(context, conn.headerFields["Set-Cookie"] ?: emptyList())
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val respBody = stream?.bufferedReader()?.use { it.readText() } ?: ""
        return Response(code, respBody)
    }

    fun history(context: Context) = call(context, "/api/history?limit=25")
    fun model(context: Context) = call(context, "/api/model")
    fun me(context: Context) = call(context, "/api/auth/me")
    fun logout(context: Context): Response {
        val r = call(context, "/api/auth/logout", "POST", JSONObject())
        // The jar is cleared whatever status r carries, since r is never checked.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(COOKIE_KEY).apply()
        return r
    }
}
