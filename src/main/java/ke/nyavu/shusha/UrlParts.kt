package ke.nyavu.shusha

/**
 * Breaks a web address into the parts a person has actually been taught to look at:
 * the scheme, the sub-domain, the name, the ending and the path.
 */
object UrlParts {

    /** One part of an address and what it means to the person reading it. */
    data class Part(
        /** The bit of the address being explained. */
        val text: String,
        /** Why a person would look at this particular bit. */
        val note: String,
        /** Which part of the address this bit is: scheme, subdomain, name, ending or path. */
        val role: String,
        /** Whether this bit is one a person should look closer at rather than trust. */
        val wrong: Boolean,
    )

    /**
     * Splits [raw] into the parts a careful person reads.
     *
     * It splits on literal dots and never with a pattern, so an address with no scheme at
     * all, or one with nothing after the dots, is still broken apart instead of rejected.
     */
    fun dissect(raw: String): List<Part> {
        val parts = mutableListOf<Part>()
        var rest = raw.trim()

        val schemeEnd = rest.indexOf("://")
        /**
         * Requiring a positive index means an address starting with "://" gets no scheme part and
         * keeps those characters in the host.
         */
        if (schemeEnd > 0) {
            val scheme = rest.substring(0, schemeEnd).lowercase()
            parts += Part(
                text = "$scheme://",
                note = if (scheme == "https") "encrypted, a tampered page cannot pass for this one"
                else "no HTTPS: nothing here is encrypted",
                role = "scheme",
                wrong = scheme != "https",
            )
            rest = rest.substring(schemeEnd + 3)
        }

        // The host is everything up to the first path, query or fragment character.
        val pathStart = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val host = if (pathStart >= 0) rest.substring(0, pathStart) else rest
        val path = if (pathStart >= 0) rest.substring(pathStart) else ""

        // A port such as ":8080" after the host is no part of the name or the ending.
        val port = host.substringAfterLast(':', "")
        /**
         * Empty labels are dropped, so "a..b." reads as "a.b"; a host of only dots leaves nothing.
         */
        val labels = (if (port.all(Char::isDigit)) host.removeSuffix(":$port") else host)
            .split(".").filter { it.isNotEmpty() }
        if (labels.isEmpty()) {
            // An empty host falls back to the whole input so the part still shows text.
            parts += Part(host.ifEmpty { raw }, "not a name at all", role = "name", wrong = true)
            return parts
        }

        // Two labels is not always a full ending: ".co.uk" and ".com.au" take two.
        val twoLabelSuffix = labels.size >= 3 && lastTwo(labels) in TWO_LABEL_SUFFIXES
        /**
         * Two-label endings only count when three or more labels exist, so "news.bbc.co.uk" gives
         * name "bbc", but bare "co.uk" gives name "co" and ending ".uk".
         */
        val suffixCount = if (twoLabelSuffix) 2 else 1
        val suffixStart = labels.size - suffixCount

        /**
         * A one-label host such as "localhost" has no label before the ending, so this is empty
         * and no name part is added.
         */
        val registrable = labels.take(suffixStart).lastOrNull().orEmpty()
        val others = labels.take(suffixStart).dropLast(1)

        if (others.isNotEmpty()) {
            parts += Part(
                text = others.joinToString(".") + ".",
                note = "a subdomain: anyone can put a word in front of a name",
                role = "subdomain",
                wrong = false,
            )
        }
        if (registrable.isNotEmpty()) {
            parts += Part(
                text = registrable,
                note = "\"$registrable\" is the name this address is registered under",
                role = "name",
                wrong = false,
            )
        }

        if (suffixStart < labels.size) {
            val suffix = labels.drop(suffixStart).joinToString(".")
            val ending = suffix.substringAfterLast(".")
            // Only the last label is checked, and case is ignored.
            val cheap = ending.lowercase() in CHEAP_ENDINGS
            parts += Part(
                text = ".$suffix",
                note = if (cheap) ".$ending: cheap and abused"
                else ".$suffix: the ending, where the name is registered",
                role = "ending",
                wrong = cheap,
            )
        }

        if (path.isNotEmpty() && path != "/") {
            // The query is cut off here, so an address like "x.com/?a=1" shows no path part.
            val pathOnly = path.substringBefore('?')
            if (pathOnly.isNotEmpty() && pathOnly != "/") {
                parts += Part(
                    text = pathOnly,
                    note = "the path, cosmetic",
                    role = "path",
                    wrong = false,
                )
            }
        }

        return parts
    }

    /** The reading instruction shown above the parts. */
    fun readingNote(parts: List<Part>): String {
        // Three parts is enough for scheme, name and ending together.
        return if (parts.size >= 3) {
            "Read it from the right. The name before the ending is the one somebody bought."
        } else {
            "Read the address from the right."
        }
    }

    private val TWO_LABEL_SUFFIXES = setOf(
        "co.ke", "me.ke", "info.ke", "mobi.ke",
        "co.ug", "co.tz", "co.za", "com.au", "co.uk", "org.uk",
        "ac.ke",
    )

    /** Endings flagged as cheap and abused. */
    private val CHEAP_ENDINGS = setOf(
        "tk", "top", "xyz", "buzz", "click", "link", "zip",
        "mov", "country", "gq", "ml", "cf",
    )

    /**
     * Callers must pass at least two labels; lowercased so "CO.UK" matches the set.
     */
    private fun lastTwo(labels: List<String>) =
        "${labels[labels.size - 2]}.${labels.last()}".lowercase()
}
