/*
 * Draws a 270 degree gauge whose filled arc eases toward a target fraction, with value and caption
 * text centred inside. setProgress cancels the previous ValueAnimator and starts one that writes
 * shown and invalidates on each frame. onSizeChanged sizes the arc box and text from the width,
 * and onDraw reads shown, the box and the paints.
 */
package ke.nyavu.shusha

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.animation.DecelerateInterpolator

/** A dial: an arc that animates to the progress, with a value and a caption in the middle. */
class RingView(context: Context) : View(context) {
    private var lastWidth = 0f
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 10f * density
        strokeCap = Paint.Cap.ROUND; color = 0xFF141C27.toInt()
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 10f * density
        strokeCap = Paint.Cap.ROUND; color = 0xFF43E8C8.toInt()
        // The glow reuses the arc colour with its alpha byte masked to half.
        setShadowLayer(18f * density, 0f, 0f, 0xFF43E8C8.toInt() and 0x80FFFFFF.toInt())
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = 0xFFEEF2FA.toInt()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; color = 0xFF5B667D.toInt()
        letterSpacing = 0.14f
    }
    private var shown = 0f
    private var target = 0f
    private var animator: ValueAnimator? = null

    var valueText: String = "0"; set(v) { field = v; invalidate() }
    var captionText: String = "of 3"; set(v) { field = v; invalidate() }
    var accent: Int = 0xFF43E8C8.toInt(); set(v) {
        field = v; arcPaint.color = v
        arcPaint.setShadowLayer(18f * density, 0f, 0f, v)
        invalidate()
    }

    /** newFraction is clamped to 0..1; animates to the new value. */
    fun setProgress(newFraction: Float, newValue: String) {
        target = newFraction.coerceIn(0f, 1f)
        valueText = newValue
        // The animation starts from the current shown value, so a call made mid-animation carries
        // on from where the arc is drawn rather than jumping; the earlier animation is cancelled.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(shown, target).apply {
            duration = 900; interpolator = DecelerateInterpolator()
            addUpdateListener { shown = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private val box = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The 14dp inset keeps the 10dp round-capped stroke, which extends half its width beyond
        // the box, inside the view.
        val pad = 14f * density
        box.set(pad, pad, w - pad, h - pad)
        // Size the value to the ring, capped at 64dp.
        valuePaint.textSize = (w * 0.30f).coerceAtMost(64f * density)
        captionPaint.textSize = 10f * density
        lastWidth = w.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Angles run clockwise from three o'clock, so the track starts at the lower left and
        // leaves a 90 degree gap at the bottom; a shown of 0.5 sweeps 135 degrees and ends at
        // twelve o'clock.
        val start = 135f; val sweep = 270f
        canvas.drawArc(box, start, sweep, false, trackPaint)
        // Below 0.001 the arc is skipped, so an empty dial shows only the track.
        if (shown > 0.001f) canvas.drawArc(box, start, sweep * shown, false, arcPaint)
        val cx = width / 2f; val cy = height / 2f
        // The baseline sits 30% of the text size below the centre to roughly centre the digits,
        // and the caption goes 20dp below that baseline.
        canvas.drawText(valueText, cx, cy + valuePaint.textSize * 0.30f, valuePaint)
        canvas.drawText(captionText, cx, cy + valuePaint.textSize * 0.30f + 20f * density, captionPaint)
    }
}
