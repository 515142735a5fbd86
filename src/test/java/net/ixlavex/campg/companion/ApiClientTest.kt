/*
 * Runs ApiClient against a live stub SyncServer and checks how each kind of answer becomes an
 * ApiException: a refused pairing code, an accepted token, a token after logout, a path with no
 * API behind it, and a server that is gone. The server is stopped in finally, so the unreachable
 * case runs only after it.
 */
package net.ixlavex.campg.companion

import net.ixlavex.campg.companion.core.ApiException
import net.ixlavex.campg.companion.core.ServerUrl
import net.ixlavex.campg.stubs.SyncServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    /**
     * Casts whatever the call threw to ApiException; a call that returns normally gives null, and
     * the cast then fails the test.
     */
    private fun failure(call: () -> Unit) = runCatching(call).exceptionOrNull() as ApiException

    @Test
    fun mapsUnreachableErrorFieldUnauthorizedAndBareStatuses() {
        val server = SyncServer(0).start()
        val site = ServerUrl.parse(server.site)!!
        try {
            val wrong = failure { ApiClient(site).claimPair("ZZZZZZZZ", "x") }
            assertEquals(403, wrong.status)
            assertEquals("Unknown or used pairing code", wrong.message)
            assertFalse(wrong.transient)
            val token = ApiClient(site).claimPair(server.newCode(), "x").token
            val client = ApiClient(site, token)
            assertEquals("tester", client.me())
            client.logout()
            assertEquals(401, failure { client.me() }.status)
            // Appending "elsewhere/" to the site sends the call to a path the server answers with
            // a plain 404, so the message falls back to the status alone.
            val bare = failure { ApiClient(ServerUrl.parse(server.site + "elsewhere/")!!, token).me() }
            assertEquals("Server answered 404", bare.message)
        } finally {
            server.stop()
        }
        // With the server stopped nothing answers, so the exception carries status 0 and is marked
        // transient.
        val gone = failure { ApiClient(site).me() }
        assertEquals(0, gone.status)
        assertTrue(gone.transient)
    }
}
