package net.ixlavex.campg.companion.core

import java.net.URI

/**
 * The server URL typed on a login screen, and everything the app needs derived from it: the
 * [page] URLs and the backend [api] base. The pages sit at the site root and the API under `/api/`
 * beneath it.
 */
data class ServerUrl(val site: String, val api: String) {
    fun page(name: String): String = site + name

    companion object {
        /**
         * Parse permissively; null when it isn't a plain http(s) URL with a host. The scheme is
         * optional (a typed host gets https://), a last path segment that is a page name or empty
         * is dropped, and an /api path contributes everything before it.
         */
        fun parse(input: String?): ServerUrl? {
            var s = input?.trim().orEmpty()
            if (s.isEmpty()) return null
            if (!s.contains("://")) s = "https://$s"
            val u = try {
                URI(s)
            } catch (_: Exception) {
                return null
            }
            if (u.scheme !in setOf("http", "https") || u.host.isNullOrEmpty()) return null
            var path = u.rawPath.orEmpty()
            // The last path segment (a page name or nothing) is cut off to reach its directory.
            if (path.endsWith(".html") || path.endsWith("/")) path = path.substringBeforeLast('/', "")
            path = path.trimEnd('/')
            // An /api path names the API; the site is everything before it.
            if (path.endsWith("/api") || path == "api") path = path.removeSuffix("api").trimEnd('/')
            val site = "${u.scheme}://${u.rawAuthority}${path}/"
            return ServerUrl(site, site + "api/")
        }
    }
}
