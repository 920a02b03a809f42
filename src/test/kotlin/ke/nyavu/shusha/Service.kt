package ke.nyavu.shusha

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread

/**
 * An in-test HTTP/1.1 service on 127.0.0.1: keeps each request and answers with the status, body and
 * header lines set. A plain socket, so that header names go out as written ("Set-Cookie").
 */
class Service(var status: Int = 200, var answer: String = "{}") {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = java.util.Collections.synchronizedList(mutableListOf<Request>())
    val headers = mutableListOf<String>()
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val base = "http://127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) try { socket.accept().use(::reply) } catch (_: IOException) {}
        }
    }

    private fun reply(s: Socket) {
        val input = s.getInputStream().buffered()
        fun line() = generateSequence { input.read() }.takeWhile { it >= 0 && it != '\n'.code }
            .map { it.toChar() }.joinToString("").trimEnd('\r')
        val (method, path) = line().split(" ")
        val head = generateSequence(::line).takeWhile { it.isNotEmpty() }
            .associate { it.substringBefore(':') to it.substringAfter(':').trim() }
        val body = input.readNBytes(head["Content-Length"]?.toInt() ?: 0).decodeToString()
        requests += Request(method, path, head, body)
        val bytes = answer.toByteArray()
        val lines = listOf("HTTP/1.1 $status X") + headers + listOf("Content-Length: ${bytes.size}", "Connection: close")
        s.getOutputStream().run { write((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray() + bytes); flush() }
    }

    /** Points the app at this service through the "apiBase" preference. */
    fun serve(context: Context) = apply {
        context.getSharedPreferences("nyavu", Context.MODE_PRIVATE).edit().putString("apiBase", base).commit()
    }

    fun stop() = socket.close()
}

/** Runs the main looper's tasks for the next [ms] milliseconds. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The dialog that is showing, if any. */
fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return done()
}

/** The views under [view], itself first, in order. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

fun buttons(view: View) = views(view).filterIsInstance<Button>()
