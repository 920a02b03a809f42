/*
 * Starts LinkGateActivity with share and view intents and checks the predict request it sends, the
 * texts it shows and whether it finishes. The Service answers with a high-risk verdict unless a
 * test changes its answer or status. The request is not finished when setup returns, so tests use
 * idleUntil to run the main looper until a verdict dialog or the connection warning appears.
 */
package ke.nyavu.shusha

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkGateActivityTest {
    /**
     * This default answer is high risk, with probability 0.9. Tests that need a different verdict
     * overwrite service.answer before starting the activity.
     */
    private val service = Service(answer = """{"url":"https://paypa1-login.tk/x","risk":"high","probability":0.9}""")
        .serve(RuntimeEnvironment.getApplication())

    @After fun stop() = service.stop()

    /**
     * setup drives the activity through create, start and resume, so its first screen is already
     * built when this returns.
     */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(LinkGateActivity::class.java, intent).setup().get()

    private fun share(text: String) =
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private fun view(link: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * The loading text and the link, cut out of the surrounding words, are on screen at once. Once
     * the dialog shows, the activity is already finishing and only the dialog remains. The
     * activity must also use NyavuTheme, whose background colour equals NyavuTheme.BG.
     */
    @Test fun sharedLinkIsCheckedAndItsVerdictShown() {
        val activity = share("look at this https://paypa1-login.tk/x now")
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Reading the address", "https://paypa1-login.tk/x")))
        assertTrue(idleUntil { shownDialog() != null })
        assertTrue(texts(shownDialog()!!.window!!.decorView).contains("This one is worth avoiding"))
        assertEquals("""{"url":"https:\/\/paypa1-login.tk\/x"}""", service.requests.single().body)
        assertEquals("POST /api/predict", service.requests.single().let { "${it.method} ${it.path}" })
        assertTrue(activity.isFinishing)

        assertEquals("ke.nyavu.shusha:style/NyavuTheme", activity.resources.getResourceName(R.style.NyavuTheme))
        val bg = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        assertEquals(NyavuTheme.BG, bg.getColor(0, 0))
        // The TypedArray from obtainStyledAttributes is returned once its colour has been read.
        bg.recycle()
    }

    @Test fun sharedTextWithADotIsSentAsHttpAndTextWithNoneIsDropped() {
        // Text with no dot finishes at once and sends nothing, which is why single() below finds
        // only the second share's request.
        assertTrue(share("no link here").isFinishing)
        share("nyavu.ke")
        assertTrue(idleUntil { shownDialog() != null })
        assertEquals("""{"url":"http:\/\/nyavu.ke"}""", service.requests.single().body)
    }

    /**
     * A 500 answer and a stopped service, which refuses the connection, both end on the same
     * warning. The activity stays open and no dialog is shown.
     */
    @Test fun failedOrRefusedServiceLeavesTheWarning() {
        val warning = "Nyavu could not be reached. Check your connection."
        service.status = 500
        val refused = share("https://a.ke")
        assertTrue(idleUntil { warning in texts(refused.window.decorView) })
        service.stop()
        val down = view("https://a.ke")
        assertTrue(idleUntil { warning in texts(down.window.decorView) })
        assertFalse(refused.isFinishing || down.isFinishing)
        assertEquals(null, shownDialog())
    }

    /**
     * Tapping "Open link" starts an ACTION_VIEW intent for the checked address through the
     * activity and dismisses the dialog.
     */
    @Test fun openedLinkIsCheckedAndOpenLinkViewsIt() {
        service.answer = """{"url":"https://mpesa.co.ke/","risk":"low","probability":0.1}"""
        val activity = view("https://mpesa.co.ke/")
        assertTrue(idleUntil { shownDialog() != null })
        assertEquals("""{"url":"https:\/\/mpesa.co.ke\/"}""", service.requests.single().body)
        val dialog = shownDialog()!!
        buttons(dialog.window!!.decorView).first { it.text == "Open link" }.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://mpesa.co.ke/", started.action to started.dataString)
        assertFalse(dialog.isShowing)
    }
}
