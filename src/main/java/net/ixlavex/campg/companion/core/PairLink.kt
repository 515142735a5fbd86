/*
 * Parses a pairing link into a server and an eight-character code, returning null when the scheme,
 * query, server or code is unusable. The query is split into URL-decoded key-value pairs before
 * the server and code are checked.
 */
package net.ixlavex.campg.companion.core

import java.net.URLDecoder

/** campg://pair?server=<ServerUrl>&code=<8-char code> */
data class PairLink(val server: ServerUrl, val code: String) {
    companion object {
        fun parse(text: String?): PairLink? {
            val raw = text?.trim() ?: return null
            if (!raw.startsWith("campg://pair", ignoreCase = true)) return null
            val query = raw.substringAfter('?', "").ifEmpty { return null }.substringBefore('#')
            // Parameters without '=' or with an empty key are skipped.
            val params = query.split('&').mapNotNull { pair ->
                val i = pair.indexOf('=')
                // If a key repeats, toMap keeps its last value.
                if (i <= 0) null else pair.substring(0, i) to URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            }.toMap()
            val server = ServerUrl.parse(params["server"]) ?: return null
            val code = normalizeCode(params["code"]) ?: return null
            return PairLink(server, code)
        }

        fun normalizeCode(code: String?): String? {
            // Example: "ab-12 cd34" becomes "AB12CD34", which is eight characters and is accepted.
            val c = code?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
            return if (c.length == 8) c else null
        }
    }
}
