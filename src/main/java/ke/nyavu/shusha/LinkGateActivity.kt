/*
 * Takes a link from a share or view intent, shows a holding screen with the address, and asks the
 * prediction service about it on a background thread. extractUrl picks the address, and when it
 * finds none the activity finishes before drawing anything. The reply returns to the UI thread: a
 * failed call leaves a warning on screen, while a readable answer goes to VerdictDialog and the
 * activity finishes.
 */
package ke.nyavu.shusha

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Opened when a link is shared to Nyavu or opened with it as the handler.
 * Shows a short holding screen, sends the address to the prediction API,
 * then hands the answer to a dialog and finishes.
 */
class LinkGateActivity : Activity() {

    private fun dp(v: Int) = NyavuTheme.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        run { window.statusBarColor = NyavuTheme.BG; window.navigationBarColor = NyavuTheme.BG }

        val url = extractUrl(intent)
        if (url == null) { finish(); return }

        // Holding screen shown while the request runs.
        val scroll = ScrollView(this).apply { setBackgroundColor(NyavuTheme.BG) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(30), dp(24), dp(24))
        }
        scroll.addView(column)

        column.addView(TextView(this).apply {
            text = "Nyavu"; textSize = 22f; setTextColor(NyavuTheme.ink)
            typeface = NyavuTheme.serif(true)
        })
        val reading = TextView(this).apply {
            text = "Reading the address"; textSize = 15f
            setTextColor(NyavuTheme.faint); setPadding(0, dp(12), 0, 0)
        }
        column.addView(reading)
        column.addView(TextView(this).apply {
            text = url; textSize = 12.5f; setTextColor(NyavuTheme.muted)
            typeface = NyavuTheme.mono(); setLineSpacing(dp(3).toFloat(), 1.1f)
            setPadding(0, dp(8), 0, 0)
        })
        setContentView(scroll)

        // The request runs off the main thread and any exception becomes a null reply;
        // runOnUiThread brings the result back because views are only touched there.
        Thread {
            val reply = try { Api.predict(this, url) } catch (_: Throwable) { null }
            runOnUiThread {
                // A missing reply, or one whose ok is not true, keeps the activity open with a
                // warning added under the address.
                if (reply?.ok != true) {
                    column.addView(TextView(this).apply {
                        text = "Nyavu could not be reached. Check your connection."
                        textSize = 13f; setTextColor(NyavuTheme.WARN)
                        setPadding(0, dp(16), 0, 0)
                    })
                    return@runOnUiThread
                }
                val body = try { reply.json() } catch (_: Throwable) { null }
                // An unreadable body closes the screen with no message.
                if (body == null) { finish(); return@runOnUiThread }
                // A link chosen in the dialog opens with ACTION_VIEW; a failure, such as no app
                // able to open it, is swallowed.
                VerdictDialog(this, body) { link ->
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: Throwable) {}
                }.show()
                // The dialog carries the answer; this activity closes.
                finish()
            }
        }.start()
    }

    /** Pull the web address out of the share text, or the opened link itself. */
    private fun extractUrl(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim() ?: return null
            val m = Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE).find(text)
            return m?.value ?: (if (text.contains(".")) "http://$text" else null)
        }
        return intent.dataString
    }
}
