/*
 * Builds a new rounded, 1 dp outlined background shape on each call, with sizes scaled through
 * NyavuTheme.dp.
 */
package ke.nyavu.shusha

import android.content.Context
import android.graphics.drawable.GradientDrawable

/** Rounded, outlined background shape for input fields. */
object FieldStyle {
    fun field(context: Context): GradientDrawable = GradientDrawable().apply {
        setColor(NyavuTheme.FIELD)
        cornerRadius = NyavuTheme.dp(context, 14).toFloat()
        setStroke(NyavuTheme.dp(context, 1), NyavuTheme.PANEL_EDGE)
    }
}
