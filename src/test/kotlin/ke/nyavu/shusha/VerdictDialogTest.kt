/*
 * Shows VerdictDialog on a bare Activity with JSON answers and reads its view tree to check the
 * verdict, buttons, reasons and the foldable working-out. Each URL the dialog passes to its open
 * callback is added to opened. Examination is checked alone at the end, by feeding it pairs of
 * text views and stepping the main looper.
 */
package ke.nyavu.shusha

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerdictDialogTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Collects, in order, every URL the dialog asks to open.
     */
    private val opened = mutableListOf<String>()

    private fun show(answer: String): Dialog = VerdictDialog(activity, JSONObject(answer)) { opened += it }.show()
    private fun Dialog.texts() = texts(window!!.decorView)
    private fun Dialog.labels() = buttons(window!!.decorView).map { it.text.toString() }
    /**
     * Requires exactly one TextView, excluding Buttons, whose text contains part. Zero or several
     * matches make single throw.
     */
    private fun Dialog.text(part: String) = views(window!!.decorView).filterIsInstance<TextView>()
        .single { part in it.text && it !is android.widget.Button }

    /**
     * After ten seconds of looper time the address appears split into its pieces. A probability of
     * 0.734 shows as "73", the reason title is in capitals, and the reasons are numbered 1 and 2.
     * The address pieces come before the path, and the score comes before the first reason.
     */
    @Test fun verdictShowsTheAnswerTakenApart() {
        val d = show("""{"url":"http://login.paypa1.tk/verify?x=1","host":"login.paypa1.tk","probability":0.734,
            "risk":"high","reasons":["No HTTPS.","A cheap ending."]}""")
        idle(10_000)
        val t = d.texts()
        for (s in listOf("This one is worth avoiding", "login.paypa1.tk", "http://", "login.", "paypa1", ".tk",
                "/verify", "73", " risk out of 100", "+  How that was worked out", "WHAT NYAVU NOTICED",
                "1", "No HTTPS.", "2", "A cheap ending.")) assertTrue(s, s in t)
        assertTrue(t.indexOf("http://") < t.indexOf("/verify") && t.indexOf("73") < t.indexOf("No HTTPS."))
    }

    /**
     * Low risk gives "Open link" and medium gives "Open anyway", either one beside "Close".
     * Clicking it passes the URL to the callback and dismisses the dialog. High risk leaves only
     * "Close", unless the reputation is "established", which brings "Open link" back with a note.
     */
    @Test fun buttonsFollowTheRisk() {
        assertEquals(listOf("Open link", "Close"), show("""{"url":"https://a.ke","risk":"low"}""").labels())
        val medium = show("""{"url":"https://a.ke/x","risk":"medium"}""")
        assertEquals(listOf("Open anyway", "Close"), medium.labels())
        buttons(medium.window!!.decorView)[0].performClick()
        assertEquals(listOf("https://a.ke/x"), opened)
        assertFalse(medium.isShowing)
        assertEquals(listOf("Close"), show("""{"url":"https://a.tk","risk":"high"}""").labels())
        val known = show("""{"url":"https://google.com","risk":"high","reputation":"established"}""")
        assertEquals(listOf("Open link", "Close"), known.labels())
        assertTrue("An established domain" in known.texts())
    }

    /**
     * After Close, even ten more seconds of looper time never types the name part, so "mpesa" is
     * absent from the texts.
     */
    @Test fun closeDismissesAndStopsTheExamination() {
        val d = show("""{"url":"https://mpesa.co.ke","risk":"low"}""")
        d.text("Close").performClick()
        idle(10_000)
        assertFalse(d.isShowing)
        assertFalse("mpesa" in d.texts())
    }

    /**
     * Five reasons show only the first four, numbered up to 4. With no reasons, the placeholder
     * sentence shows and no "2" appears.
     */
    @Test fun atMostFourReasonsOrThePlaceholder() {
        val many = show("""{"url":"https://a.ke","risk":"medium","reasons":["a","b","c","d","e"]}""").texts()
        assertTrue(listOf("a", "b", "c", "d", "4").all { it in many } && "e" !in many && "5" !in many)
        val none = show("""{"url":"https://a.ke","risk":"low"}""").texts()
        assertTrue("Nothing in the name raised a pattern Nyavu knows." in none && "2" !in none)
    }

    /**
     * The toggle starts collapsed with "+". The first click shows the body and switches to a minus
     * sign, and the second click hides the body again.
     */
    @Test fun workingOutFoldsOpenAndShut() {
        val d = show("""{"url":"https://a.ke","risk":"low"}""")
        val toggle = d.text("How that was worked out")
        val body = d.text("logistic-regression")
        toggle.performClick()
        assertEquals("\u2212  How that was worked out" to android.view.View.VISIBLE, toggle.text.toString() to body.visibility)
        toggle.performClick()
        assertEquals("+  How that was worked out" to android.view.View.GONE, toggle.text.toString() to body.visibility)
    }

    /**
     * In each pair, the first view receives the typed part and the second is a note faded by
     * alpha. After one second, typing is under way, with a "|" cursor on some piece and every note
     * still at alpha 0. Ten seconds later, each part's text stands without a cursor, every note is
     * at alpha 1, and the done callback has run once. A second run cancelled after 500 ms never
     * calls it, so done stays 1.
     */
    @Test fun examinationTypesEachPartThenShowsTheNotes() {
        val parts = UrlParts.dissect("https://mpesa.co.ke/pay")
        val pieces = parts.map { TextView(activity) to TextView(activity) }
        var done = 0
        Examination(activity, parts, pieces) { done++ }.start()
        idle(1_000)
        assertTrue(pieces.any { it.first.text.endsWith("|") } && pieces.all { it.second.alpha == 0f })
        idle(10_000)
        assertEquals(parts.map { it.text }, pieces.map { it.first.text.toString() })
        assertTrue(pieces.all { it.second.alpha == 1f })
        assertEquals(1, done)

        Examination(activity, parts, pieces) { done++ }.apply { start(); idle(500); cancel() }
        idle(10_000)
        assertEquals(1, done)
    }
}
