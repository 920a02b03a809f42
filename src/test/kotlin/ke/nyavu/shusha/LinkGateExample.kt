/*
 * Runs LinkGateActivity against a service named by a system property and prints what it shows
 * instead of asserting. The apiBase preference is set before the activity is built, then the link
 * is sent as a share or a view intent. Once the screen settles, the visible texts are printed and
 * a PNG is written to target/nyavu-screen.png. If a button label is given, that button is tapped
 * and the started intent is printed.
 */
package ke.nyavu.shusha

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as the host does it: hands a link to LinkGateActivity and shows what it puts on screen.
 * mvn -q test -Dtest=LinkGateExample -Dnyavu.link=... [-Dnyavu.view=true] [-Dnyavu.tap=LABEL] [-Dnyavu.apiBase=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkGateExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("nyavu", Context.MODE_PRIVATE).edit()
            .putString("apiBase", System.getProperty("nyavu.apiBase", "http://127.0.0.1:8099")).commit()
        // With no property, the link is empty and is passed on as it stands.
        val link = System.getProperty("nyavu.link", "")
        val intent = if (System.getProperty("nyavu.view") == "true") Intent(Intent.ACTION_VIEW, Uri.parse(link))
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        val activity = Robolectric.buildActivity(LinkGateActivity::class.java, intent).setup().get()

        val warning = "Nyavu could not be reached. Check your connection."
        // Waits for any of three endings: a dialog, the activity finishing, or the warning. The
        // result is ignored, so after the ten-second limit the run goes on regardless.
        idleUntil { shownDialog() != null || activity.isFinishing || warning in texts(activity.window.decorView) }
        // Runs timed work posted to the main looper for ten more seconds of looper time before the
        // screen is read.
        idle(10_000)

        // Reads the dialog's window when one is showing, and the activity's window otherwise.
        val screen = (shownDialog()?.window ?: activity.window).decorView
        views(screen).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach { println(it.text) }
        println("finishing: ${activity.isFinishing}")
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so no screenshot is taken then.
        if (screen.width > 0 && screen.height > 0) {
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(shot))
            File("target/nyavu-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        // Without nyavu.tap, the run ends after printing.
        val tap = System.getProperty("nyavu.tap") ?: return
        val button = shownDialog()?.let { d -> buttons(d.window!!.decorView).firstOrNull { it.text == tap } }
        if (button == null) return println("no button \"$tap\"")
        button.performClick()
        // nextStartedActivity is null when the tapped button started nothing.
        val started = shadowOf(activity).nextStartedActivity
        println(if (started == null) "started: none" else "started: ${started.action} ${started.dataString}")
    }
}
