/*
 * Tests the upload worker end to end. Each test inserts rows into SampleDb, taps Upload now, and
 * checks the server's chunk blobs and per-day gtrace index entities, together with the database's
 * pending and total counts. setUp signs in first, so the worker has a server and a token.
 * uploadNow waits on the "upload-now" work until it has finished, or until it has failed once and
 * been queued for a retry.
 */
package net.ixlavex.campg.companion

import androidx.work.WorkInfo
import androidx.work.WorkManager
import net.ixlavex.campg.companion.core.Sample
import net.ixlavex.campg.companion.core.ServerUrl
import net.ixlavex.campg.companion.core.TraceIndex
import net.ixlavex.campg.companion.core.Wire
import net.ixlavex.campg.stubs.SyncServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Upload now: chunk blobs and per-day index entities on the server, rows marked and purged; the worker's outcomes. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var host: Host
    private lateinit var server: SyncServer
    private lateinit var a: MainActivity
    private lateinit var db: SampleDb
    private val prefs get() = Prefs(host.app)
    private val day = 86_400_000L
    /**
     * Start of the current UTC day in ms: integer division drops the time of day.
     */
    private val midnight = System.currentTimeMillis() / day * day

    @Before fun setUp() {
        host = Host(); server = SyncServer(0).start(); a = host.launch(); db = SampleDb.get(host.app)
        host.pair(a, server)
    }
    @After fun tearDown() = server.stop()

    private fun entity(uid: String) = synchronized(server) { server.entities[uid] }
    /**
     * The payload of the gtrace index entity for t's UTC day, keyed by device id and yyyyMMdd; a
     * missing entity fails the test.
     */
    private fun index(t: Long) = entity("gtrace:${prefs.deviceId}-${Wire.utcDay(t)}")!!.payload!!
    private fun hashes(index: JSONObject) = index.getJSONArray("chunks").let { c -> (0 until c.length()).map { c.getJSONObject(it).getString("hash") } }

    private fun uploadNow(): WorkInfo {
        host.tap(a, "Upload now")
        var info: WorkInfo? = null
        host.settle {
            info = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("upload-now").get().single()
            // && binds tighter than ||, so this stops on a finished state, or on ENQUEUED after at
            // least one run, which is how a retry shows; a fresh request has 0 attempts and keeps
            // the wait going.
            info!!.state.isFinished || info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0
        }
        return info!!
    }

    @Test
    fun uploadsBlobsAndDayIndexesMarksAndPurgesAndReMergesAfterAStaleAnswer() {
        val old = midnight - 40 * day
        db.insert(Sample(old, 48.0, 11.0, 4.0))
        // Seven rows 10 s apart around midnight: i from -3 to -1 falls on yesterday, i from 0 to 3
        // on today.
        for (i in -3..3) db.insert(Sample(midnight + i * 10_000L, 48.0 + i * 0.0001, 11.0, 4.0))
        assertEquals(WorkInfo.State.SUCCEEDED, uploadNow().state)
        assertEquals(0L, db.pendingCount())
        // Eight rows were inserted and seven remain.
        assertEquals(7L, db.totalCount()) // the 40-day-old row, uploaded, is past the 30-day retention
        assertTrue(prefs.lastUploadAt > 0)
        for (t in listOf(old, midnight - 1, midnight)) {
            val index = index(t)
            assertTrue(hashes(index).all { synchronized(server) { it in server.blobs } })
            // Expected counts: 1 on the old day, 3 yesterday (i -3..-1), 4 today (i 0..3).
            assertEquals(if (t == old) 1 else if (t < midnight) 3 else 4, index.getInt("n"))
        }
        assertNotNull(entity("devstat:${prefs.deviceId}"))

        // Another pusher adds a chunk first; this phone's next push is stale, re-fetches and re-merges.
        val uid = "gtrace:${prefs.deviceId}-${Wire.utcDay(midnight)}"
        val other = TraceIndex.addChunks(index(midnight), listOf(JSONObject().put("hash", "other").put("t0", midnight).put("n", 5)))
        // Pushed with the current baseSeq, so the server accepts it and raises the sequence past
        // what the phone last saw.
        ApiClient(prefs.server!!, prefs.token).push(listOf(Wire.entityItem(uid, "gtrace", other, 0, "x", baseSeq = entity(uid)!!.seq)))
        db.insert(Sample(midnight + 3_600_000, 48.1, 11.0, 4.0))
        assertEquals(WorkInfo.State.SUCCEEDED, uploadNow().state)
        assertEquals(0L, db.pendingCount())
        assertTrue("other" in hashes(index(midnight)))
        // 4 earlier samples, plus the other pusher's 5, plus the new one, make 10.
        assertEquals(10, index(midnight).getInt("n"))
    }

    @Test
    fun workerFailsOnOtherErrorsClearsTheTokenOn401AndRetriesTransientOnes() {
        db.insert(Sample(midnight, 48.0, 11.0, 4.0))
        val site = prefs.server!!
        // A path the server answers with 404 is a plain failure, and its message is stored with an
        // "upload: " prefix.
        prefs.server = ServerUrl.parse(site.site + "elsewhere/")
        assertEquals(WorkInfo.State.FAILED, uploadNow().state)
        assertEquals("upload: Server answered 404", prefs.lastError)

        prefs.server = site
        server.revokeAll()
        // A refused token also fails the work and clears the stored token.
        assertEquals(WorkInfo.State.FAILED, uploadNow().state)
        assertNull(prefs.token)

        host.settle { Screen.texts(a).any { it.startsWith("Not signed in.") } }
        // Signs in again after the sign-out shows, so the last case reaches the network step.
        host.pair(a, server)
        server.stop()
        // With the server stopped the error is transient, so the work is queued again after one
        // attempt and the row stays pending.
        val info = uploadNow()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(1L, db.pendingCount())
    }
}
