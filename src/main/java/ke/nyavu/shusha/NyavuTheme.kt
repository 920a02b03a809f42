/*
 * Holds the app's palette, dp conversion, serif and monospace faces, rounded backgrounds and small
 * text builders, all in a stateless object that the screens call. The three risk functions map one
 * grade string to a colour, a headline and a section title using the same three-way split. A new
 * grade must be added to all three, or it falls to the ordinary branch in each.
 */
package ke.nyavu.shusha

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView

/**
 * Shared colours, typefaces and drawables so every screen looks the same.
 * Only the device's built-in font families are used.
 */
object NyavuTheme {
    const val BG = 0xFF04060B.toInt()
    const val PANEL = 0xFF0A0F15.toInt()
    const val PANEL_EDGE = 0x1FFFFFFF
    const val FIELD = 0xFF111823.toInt()

    val ink = 0xFFE9E6DE.toInt()
    val muted = 0xFFA7ADA1.toInt()
    val faint = 0xFF6E7468.toInt()      // captions, quiet labels

    const val BONE = 0xFFE9E3D6.toInt()
    const val ON_BONE = 0xFF14170F.toInt()  // text printed on bone

    // Risk grade colours.
    const val SAFE = 0xFF7FA98F.toInt()
    const val WARN = 0xFFC7A76A.toInt()
    const val DANGER = 0xFFC97B84.toInt()
    const val ACCENT = 0xFF8FA98F.toInt()

    /**
     * applyDimension scales by display density and toInt truncates, so at density 2.625 a value of
     * 24 gives 63 and 1 gives 2.
     */
    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    fun serif(bold: Boolean = false): Typeface =
        Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)

    fun mono(bold: Boolean = false): Typeface =
        Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)

    /**
     * panel and pill build the same shape, a fill with a 1dp edge; they differ only in defaults,
     * with panel rounding to 20dp and pill to 40dp and taking no default colours.
     */
    fun panel(context: Context, fill: Int = PANEL, radius: Int = 20, edge: Int = PANEL_EDGE): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(context, radius).toFloat()
            setStroke(dp(context, 1), edge)
        }

    fun pill(context: Context, fill: Int, edge: Int, radius: Int = 40): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(context, radius).toFloat()
            setStroke(dp(context, 1), edge)
        }

    /** A quiet, tracked, all-caps section legend. */
    fun label(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text.uppercase()
        textSize = 9.5f
        setTextColor(faint)
        letterSpacing = 0.16f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(context, 20), 0, dp(context, 9))
    }

    /**
     * A thinking indicator: the text cycles its dots every 320 ms so the
     * screen is plainly alive while the work runs. The runnable is posted
     * at once and also stored as the view's tag; it is returned with the view.
     */
    fun breathing(context: Context, base: String): Pair<TextView, Runnable> {
        val view = TextView(context).apply {
            text = base; textSize = 12f; setTextColor(faint)
        }
        // i counts runs, so i++ % 4 steps through base, base., base.. and base... and then
        // repeats. Each run reposts itself 320 ms later, so the animation keeps going until the
        // runnable is removed from the view, which the stored tag and the returned pair make
        // possible.
        var i = 0
        val frames = listOf(base, "$base.", "$base..", "$base...")
        val beat = object : Runnable {
            override fun run() {
                view.text = frames[i++ % frames.size]
                view.postDelayed(this, 320)
            }
        }
        view.post(beat)
        view.tag = beat
        return view to beat
    }

    /**
     * "phishing" and "high" map to DANGER, "medium" and "suspicious" to WARN, and any other
     * string, including an empty or unknown one, to SAFE.
     */
    fun toneFor(risk: String): Int = when (risk) {
        "phishing", "high" -> DANGER
        "medium", "suspicious" -> WARN
        else -> SAFE
    }

    fun headlineFor(risk: String): String = when (risk) {
        "phishing", "high" -> "This one is worth avoiding"
        "medium", "suspicious" -> "Worth a second look"
        else -> "This reads as ordinary"
    }

    /** Title for the reasons section, chosen by the same grade. */
    fun reasonTitleFor(risk: String): String = when (risk) {
        "phishing", "high" -> "What Nyavu noticed"
        "medium", "suspicious" -> "What gave Nyavu pause"
        else -> "What stood out, in a good way"
    }
}
