/*
 * Checks NyavuTheme's mapping of risk grades to tones and wording, its breathing loading text, and
 * the drawing of RingView. Everything runs on a bare Activity with native graphics, so that drawn
 * pixels can be read back from a bitmap.
 */
package ke.nyavu.shusha

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LookTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * High and phishing map to danger, medium and suspicious to warn, and low and the empty grade
     * to safe. distinct leaves three headlines and three reason titles, one for each tone.
     */
    @Test fun gradesSplitThreeWays() {
        val grades = listOf("high", "phishing", "medium", "suspicious", "low", "")
        assertEquals(listOf(NyavuTheme.DANGER, NyavuTheme.DANGER, NyavuTheme.WARN, NyavuTheme.WARN, NyavuTheme.SAFE, NyavuTheme.SAFE),
            grades.map(NyavuTheme::toneFor))
        assertEquals(listOf("This one is worth avoiding", "Worth a second look", "This reads as ordinary"),
            grades.map(NyavuTheme::headlineFor).distinct())
        assertEquals(listOf("What Nyavu noticed", "What gave Nyavu pause", "What stood out, in a good way"),
            grades.map(NyavuTheme::reasonTitleFor).distinct())
    }

    /**
     * idle(0) runs what is due at once. Each of the five steps records the text, checks that it
     * has not changed after 319 ms, and then advances 1 ms across the 320 ms mark. The dots grow
     * from none to three and then start over.
     */
    @Test fun breathingStepsThroughItsDotsEvery320ms() {
        val (view, _) = NyavuTheme.breathing(activity, "Reading")
        activity.setContentView(view)
        idle(0)
        val seen = (0..4).map { view.text.toString().also { idle(319); assertEquals(it, view.text.toString()); idle(1) } }
        assertEquals(listOf("Reading", "Reading.", "Reading..", "Reading...", "Reading"), seen)
    }

    /**
     * Measures and lays the ring out at exactly 200 by 200 so that it draws into a bitmap of the
     * same size.
     */
    private fun drawn(ring: RingView): Bitmap {
        val size = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)
        ring.measure(size, size); ring.layout(0, 0, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { ring.draw(Canvas(it)) }
    }

    /**
     * A fresh ring shows its track colour at the top centre. After setProgress with 2f and a
     * second of idling, the top and lower-right points show the arc colour and the bottom centre
     * does not. The value's text colour appears somewhere in the central region.
     */
    @Test fun ringDrawsTheClampedArcAndItsValue() {
        val ring = RingView(activity)
        assertEquals(0xFF141C27.toInt(), drawn(ring).getPixel(100, 14))
        ring.setProgress(2f, "73")
        idle(1_000)
        val b = drawn(ring)
        val arc = 0xFF43E8C8.toInt()
        assertEquals(listOf(arc, arc), listOf(b.getPixel(100, 14), b.getPixel(160, 161)))
        assertTrue(b.getPixel(100, 186) != arc)
        assertTrue((70..130).any { x -> (70..120).any { y -> b.getPixel(x, y) == 0xFFEEF2FA.toInt() } })
    }
}
