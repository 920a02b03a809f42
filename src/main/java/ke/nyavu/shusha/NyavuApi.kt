/*
 * Reads the service base address from preferences and posts a link to its predict endpoint,
 * returning the probability from the reply; hostOf gives a link's host in lower case.
 */
package ke.nyavu.shusha

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Small client for the prediction API. */
object NyavuApi {
    /** Used when no "apiBase" preference is stored. */
    const val DEFAULT_BASE = "https://api.example"

    /**
     * getString is nullable in its signature, so the elvis repeats the default.
     */
    fun base(ctx: Context): String =
        ctx.getSharedPreferences("nyavu", Context.MODE_PRIVATE)
            .getString("apiBase", DEFAULT_BASE) ?: DEFAULT_BASE

    /** Returns the "probability" of the prediction, or null if the request fails or is not answered with 200. */
    fun probabilityOf(ctx: Context, url: String): Double? {
        return try {
            val conn = URL("${base(ctx)}/api/predict").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000
            conn.readTimeout = 6000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use {
                it.write(JSONObject().put("url", url).toString().toByteArray())
            }
            // Any non-200 status yields null; a reply without a numeric probability makes
            // getDouble throw, and the catch turns that into null too.
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().readText()
            JSONObject(text).getDouble("probability")
        } catch (_: Throwable) { null }
    }

    /**
     * A malformed address gives null, which skips lowercase.
     */
    fun hostOf(url: String): String? =
        try { URL(url).host } catch (_: Throwable) { null }?.lowercase()
}
