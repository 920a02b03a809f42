/*
 * Keeps three running counts as ints in the same "nyavu" preferences file that Api uses for
 * cookies. bump reads all three counts and writes each one back, adding 1 where its flag is set,
 * so a call with no flags rewrites the values unchanged.
 */
package ke.nyavu.shusha

import android.content.Context
import android.content.SharedPreferences

/** Running tallies of checked, flagged and blocked URLs, kept in shared preferences. */
object Counters {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("nyavu", Context.MODE_PRIVATE)

    /** Returns (checked, flagged, blocked). */
    fun read(ctx: Context): Triple<Int, Int, Int> = prefs(ctx).run {
        Triple(getInt("checked", 0), getInt("flagged", 0), getInt("blocked", 0))
    }

    fun bump(ctx: Context, checked: Boolean = false, flagged: Boolean = false,
             blocked: Boolean = false) {
        // The values read here are the base for the writes below; a counter whose flag is false is
        // put back as it was.
        val (c, f, b) = read(ctx)
        prefs(ctx).edit()
            .putInt("checked", c + if (checked) 1 else 0)
            .putInt("flagged", f + if (flagged) 1 else 0)
            .putInt("blocked", b + if (blocked) 1 else 0)
            .apply()
    }
}
