/*
 * Checks how UrlParts.dissect splits an address into labelled parts, and which note readingNote
 * picks. read renders each part as its role, its text and " !" when it is flagged wrong, so a
 * whole dissection compares as one list of strings.
 */
package ke.nyavu.shusha

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlPartsTest {
    private fun read(raw: String) = UrlParts.dissect(raw).map { "${it.role} ${it.text}${if (it.wrong) " !" else ""}" }

    /**
     * The scheme is lowercased, while an ending keeps its case. The query is dropped, and a bare
     * "/" path gives no part. Plain http and the .TK ending are flagged.
     */
    @Test fun addressIsSplitIntoItsParts() {
        assertEquals(listOf("scheme https://", "subdomain login.secure.", "name mpesa", "ending .co.ke", "path /pay"),
            read("HTTPS://login.secure.mpesa.co.ke/pay?next=/home"))
        assertEquals(listOf("scheme http:// !", "name co", "ending .uk"), read("http://co.uk"))
        assertEquals(listOf("name paypa1", "ending .TK !"), read("paypa1.TK/?a=1"))
        assertEquals(listOf("ending .localhost"), read("localhost"))
        assertEquals(listOf("scheme ftp:// !", "name ftp:// !"), read("ftp://"))
    }

    @Test fun readingNoteNeedsThreeParts() {
        assertEquals("Read it from the right. The name before the ending is the one somebody bought.",
            UrlParts.readingNote(UrlParts.dissect("https://a.ke")))
        assertEquals("Read the address from the right.", UrlParts.readingNote(UrlParts.dissect("a.ke")))
    }
}
