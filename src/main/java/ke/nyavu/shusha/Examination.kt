/*
 * Runs a timed URL-breakdown animation entirely through posted main-looper callbacks. start blanks
 * every word and hides every note, then write types the pieces one at a time and read fades the
 * notes in from last to first before calling onDone. parts and pieces are indexed together, so
 * parts needs at least as many entries as pieces.
 */
package ke.nyavu.shusha

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * Animates the pieces of a URL: each piece is written out character by character
 * with a cursor, then the notes fade in from the last piece back to the first,
 * after which onDone runs.
 */
class Examination(
    private val activity: Activity,
    private val parts: List<UrlParts.Part>,
    private val pieces: List<Pair<TextView, TextView>>,  // word, its note
    private val onDone: () -> Unit,
) {
    /**
     * Every step is posted to this one handler, so cancel drops all pending steps and onDone never
     * runs after it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val perCharacter = 52L
    private val afterWrite = 300L   // beat between the last word and the first note
    private val noteGap = 320L      // pause between notes

    fun start() {
        for ((word, note) in pieces) {
            word.text = ""
            note.alpha = 0f
        }
        write(0, 0)
    }

    fun cancel() = handler.removeCallbacksAndMessages(null)

    private fun write(p: Int, i: Int) {
        if (p >= pieces.size) { handler.postDelayed({ read(pieces.size - 1) }, afterWrite); return }
        val word = pieces[p].first
        val text = parts[p].text
        // i runs from 0 up to length inclusive, with a cursor on each step, so a 5-character piece
        // takes 6 ticks of 52 ms before its plain text shows and a 90 ms pause follows.
        if (i <= text.length) {
            word.text = text.substring(0, i) + "|"   // typing cursor
            handler.postDelayed({ write(p, i + 1) }, perCharacter)
        } else {
            word.text = text
            handler.postDelayed({ write(p + 1, 0) }, 90)
        }
    }

    private fun read(p: Int) {
        // onDone fires once, when p drops below the first piece.
        if (p < 0) { onDone(); return }
        val note = pieces[p].second
        note.animate().alpha(1f).setDuration(220).start()   // fade the note in
        handler.postDelayed({ read(p - 1) }, noteGap)       // last piece first
    }
}
