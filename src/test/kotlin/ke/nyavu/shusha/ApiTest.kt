/*
 * Exercises the app's HTTP calls against an in-process Service that records every request and
 * answers with whatever status, body and extra header lines a test sets. Each test changes those
 * settings between calls, then reads the recorded requests by index, in arrival order, to check
 * the method, path, headers, body and the Cookie header the app sends back. The NyavuApi and
 * Counters helpers are checked here too, and stop closes the listening socket after each test.
 */
package ke.nyavu.shusha

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own Service, and serve
     * writes its base into the "nyavu" preferences before any call is made.
     */
    private val service = Service().serve(context)

    @After fun stop() = service.stop()

    /**
     * Null when that request carried no Cookie header; the lookup uses the exact name, because
     * Service keeps header names as they arrived.
     */
    private fun cookie(i: Int) = service.requests[i].headers["Cookie"]
    private fun line(i: Int) = service.requests[i].let { "${it.method} ${it.path}" }

    /**
     * The first answer sets sid with a Path attribute and the second sets nothing, so request 1
     * must carry only the name=value pair. The expected predict body has each slash written as \/.
     */
    @Test fun sessionCookieIsKeptAndSentBack() {
        service.headers += "Set-Cookie: sid=abc; Path=/"
        Api.predict(context, "https://a.ke")
        service.headers.clear()
        Api.call(context, "/api/model")
        assertEquals("application/json", service.requests[0].headers["Content-Type"])
        assertEquals("""{"url":"https:\/\/a.ke"}""", service.requests[0].body)
        assertEquals("sid=abc", cookie(1))
    }

    /**
     * Request 0 stores sid=old and theme=dark, and the 401 answer to request 1 still replaces sid,
     * so request 2 sends sid=new with theme=dark. The order inside the header is not fixed, so the
     * test compares sets. The refused call's error body is still readable through json().
     */
    @Test fun repeatedCookieReplacesTheOldAndErrorsReturnTheirBody() {
        service.headers += listOf("Set-Cookie: sid=old", "Set-Cookie: theme=dark")
        Api.me(context)
        service.headers.clear(); service.headers += "Set-Cookie: sid=new; HttpOnly"
        service.status = 401; service.answer = """{"error":"signed out"}"""
        val r = Api.me(context)
        Api.me(context)
        assertEquals(setOf("sid=new", "theme=dark"), cookie(2)!!.split("; ").toSet())
        assertFalse(r.ok)
        assertEquals("signed out", r.json().getString("error"))
    }

    /**
     * Splitting on "--boundary" gives three pieces: nothing before the first delimiter, the file
     * part, and "--\r\n" after the closing one. The links are joined with \n, and the part ends
     * with \r\n before the closing delimiter.
     */
    @Test fun bulkUploadsTheLinksOnePerLine() {
        Api.bulk(context, listOf("https://a.ke", "http://b.tk"))
        val r = service.requests.single()
        val boundary = r.headers["Content-Type"]!!.substringAfter("multipart/form-data; boundary=")
        val pieces = r.body.split("--$boundary")
        assertEquals("POST /api/scan/bulk", line(0))
        assertEquals(listOf("", "--\r\n"), listOf(pieces[0], pieces[2]))
        assertEquals("form-data; name=\"file\"; filename=\"list.csv\"",
            pieces[1].substringAfter("Content-Disposition: ").substringBefore("\r\n"))
        assertEquals("https://a.ke\nhttp://b.tk\r\n", pieces[1].substringAfter("\r\n\r\n"))
    }

    @Test fun historyModelAndAccountReachTheirPaths() {
        Api.history(context); Api.model(context); Api.me(context)
        // List(3, ::line) turns requests 0 to 2 into "METHOD path" strings, which must match the
        // order of the three calls.
        assertEquals(listOf("GET /api/history?limit=25", "GET /api/model", "GET /api/auth/me"), List(3, ::line))
    }

    /**
     * Request 1 still carries sid=abc, yet request 2 carries no Cookie header, even though logout
     * was answered with a 500.
     */
    @Test fun logoutEmptiesTheJarEvenWhenRefused() {
        service.headers += "Set-Cookie: sid=abc"
        Api.me(context)
        service.headers.clear(); service.status = 500
        Api.logout(context)
        Api.me(context)
        assertEquals("POST /api/auth/logout", line(1))
        assertEquals("sid=abc", cookie(1))
        assertNull(cookie(2))
    }

    /**
     * Only a 200 answer that holds probability gives a number. A 404, or a 200 without that key,
     * gives null. The delta of 0.0 demands the exact value.
     */
    @Test fun probabilityOnlyFromAnAnswerThatHasIt() {
        service.answer = """{"probability":0.42}"""
        assertEquals(0.42, NyavuApi.probabilityOf(context, "https://a.ke")!!, 0.0)
        service.status = 404
        assertNull(NyavuApi.probabilityOf(context, "https://a.ke"))
        service.status = 200; service.answer = """{"risk":"low"}"""
        assertNull(NyavuApi.probabilityOf(context, "https://a.ke"))
        assertEquals("POST /api/predict", line(0))
    }

    /**
     * Clearing the preferences removes the apiBase that serve wrote, so base falls back to
     * DEFAULT_BASE.
     */
    @Test fun hostIsLowerCasedAndBaseFallsBack() {
        assertEquals("login.m-pesa.co.ke", NyavuApi.hostOf("https://Login.M-Pesa.CO.KE/Pay"))
        assertNull(NyavuApi.hostOf("just words"))
        context.getSharedPreferences("nyavu", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(NyavuApi.DEFAULT_BASE, NyavuApi.base(context))
    }

    /**
     * Checked is bumped twice and blocked once, giving 2 and 1 in the first and third places,
     * while the middle counter stays 0.
     */
    @Test fun bumpAddsOneToEachFlaggedCounterOnly() {
        Counters.bump(context, checked = true, blocked = true)
        Counters.bump(context, checked = true)
        assertEquals(Triple(2, 0, 1), Counters.read(context))
    }
}
