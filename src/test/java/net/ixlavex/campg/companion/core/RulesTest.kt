/*
 * Pins down the rules the companion's jobs rest on by feeding hand-built inputs to each rule and
 * comparing the results with worked numbers. Covered are chunking recorded samples, choosing and
 * applying a step, reading settings and step modes from JSON with clamps and fallbacks, parsing
 * pairing links and server URLs, merging trace chunks, and taking a barometer baseline. Every test
 * builds samples through s and keeps no shared state, so the tests can run in any order.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, one group a test. */
class RulesTest {
    /**
     * Builds a Sample from time t, latitude lat, a fixed 11.0 and accuracy acc. Latitude alone
     * moves a sample: 0.001 degrees is about 111 m.
     */
    private fun s(t: Long, lat: Double = 48.0, acc: Double = 3.0) = Sample(t, lat, 11.0, acc)

    @Test
    fun chunkerCutsOnGapDayAndCount() {
        val day = 86_400_000L
        // The third sample comes MAX_GAP_MS + 1 after the second, just past the limit, so the
        // split falls there and gives the inclusive index ranges 0..1 and 2..3.
        val gap = listOf(s(0), s(1_000), s(1_000 + Chunker.MAX_GAP_MS + 1), s(1_000 + Chunker.MAX_GAP_MS + 2))
        assertEquals(listOf(0..1, 2..3), Chunker.split(gap))
        // The samples are only 1 s apart, but the last one lands on the next 86,400,000 ms
        // boundary, so it starts its own range.
        assertEquals(listOf(0..1, 2..2), Chunker.split(listOf(s(day - 2_000), s(day - 1_000), s(day))))
        // Five samples with maxCount 3 give ranges of three and two.
        assertEquals(listOf(0..2, 3..4), Chunker.split((0L until 5L).map { s(it) }, maxCount = 3))
        assertEquals(emptyList<IntRange>(), Chunker.split(emptyList()))
        // Encoding the samples under the name "d" and decoding them must give all four samples
        // back unchanged.
        assertEquals(gap, Chunker.decode(Chunker.encode("d", gap)))
    }

    @Test
    fun stepPolicySelectsByKindAndSpeedAndRecordsByStepFloorAndHeartbeat() {
        val smart = StepMode(StepKind.SMART)
        // With no speed known, SMART falls back to a 5 m step. At 30 it picks a 20 m step.
        assertEquals(Step(5.0, null), StepPolicy.select(smart, null))
        assertEquals(Step(20.0, null), StepPolicy.select(smart, 30.0))
        assertEquals(Step(null, 5_000.0), StepPolicy.select(StepMode(StepKind.TIME), 30.0))
        // A distance of 1 km comes back as 1000 m.
        assertEquals(Step(1_000.0, null), StepPolicy.select(StepMode(StepKind.DISTANCE, Quantity(1.0, "km")), 0.0))

        val step = Step(5.0, null)
        // The first sample, with no previous one, is always recorded.
        assertTrue(StepPolicy.shouldRecord(step, null, s(0)))
        // There is no elapsed time since the previous sample, so this sample is not recorded even
        // though it moved about 111 m.
        assertFalse(StepPolicy.shouldRecord(step, s(1_000), s(1_000, 48.001)))
        // A move of 0.00003 degrees is about 3.3 m, under the 5 m step. A move of 0.0001 degrees
        // is about 11.1 m, over it.
        assertFalse(StepPolicy.shouldRecord(step, s(0), s(1_000, 48.00003)))
        assertTrue(StepPolicy.shouldRecord(step, s(0), s(1_000, 48.0001)))
        // The accuracy floor: 11 m moved on a 20 m fix is jitter.
        assertFalse(StepPolicy.shouldRecord(step, s(0), s(1_000, 48.0001, acc = 20.0)))
        // A sample with no movement is still recorded once HEARTBEAT_MS has passed.
        assertTrue(StepPolicy.shouldRecord(step, s(0), s(StepPolicy.HEARTBEAT_MS)))
        val time = Step(null, 5_000.0)
        // A time step needs both the 5000 ms to pass and some movement: 4000 ms with movement is
        // not recorded, 5000 ms with movement is, and 5000 ms standing still is not.
        assertFalse(StepPolicy.shouldRecord(time, s(0), s(4_000, 48.001)))
        assertTrue(StepPolicy.shouldRecord(time, s(0), s(5_000, 48.001)))
        assertFalse(StepPolicy.shouldRecord(time, s(0), s(5_000)))
        // Moving 10 m in 1000 ms is 10 m/s, which is 36 km/h.
        assertEquals(36.0, StepPolicy.speedKmh(s(0), s(1_000, 48.0 + 10.0 / 111_195.0))!!, 0.1)
    }

    @Test
    fun deviceSettingsClampAndFallBack() {
        val base = DeviceSettings(height = false, worldUid = "w1")
        // The payload has an interval below the floor, a retention above the ceiling and tracing
        // given as the string "yes".
        val o = JSONObject().put("uploadIntervalSec", 10).put("retentionDays", 99_999).put("tracing", "yes")
        val s = DeviceSettings.fromPayload(o, base)
        // 10 s is raised to 30 s and 99,999 days is cut to 3650. Fields missing from the payload,
        // such as height and the world, keep the base values.
        assertEquals(30, s.uploadIntervalSec)
        assertEquals(3650, s.retentionDays)
        assertTrue(s.tracing)
        assertFalse(s.height)
        assertEquals("w1", s.worldUid)
        // 100,000 s is cut to 21,600 s even without a base.
        assertEquals(21_600, DeviceSettings.fromPayload(JSONObject().put("uploadIntervalSec", 100_000)).uploadIntervalSec)
        // An empty "world" clears worldUid to null instead of keeping "w1".
        assertNull(DeviceSettings.fromPayload(JSONObject().put("world", ""), base).worldUid)
        // Unparseable JSON returns the base as it is, and toJson output parses back to an equal
        // object.
        assertEquals(base, DeviceSettings.parse("{broken", base))
        assertEquals(s, DeviceSettings.parse(s.toJson().toString()))
    }

    @Test
    fun stepModeReadsLegacyModeAndKeepsFallbackForWrongUnits() {
        val rules = JSONArray().put(StepRule(3.0, Quantity(2.0, "m")).toJson())
        // Legacy JSON keeps the name and rules inside a nested "mode" object, and these are lifted
        // into modeName and rules.
        val legacy = StepMode.fromJson(JSONObject().put("kind", "smart").put("mode", JSONObject().put("name", "Bike").put("rules", rules)))
        assertEquals("Bike", legacy.modeName)
        assertEquals(listOf(StepRule(3.0, Quantity(2.0, "m"))), legacy.rules)
        // A distance given in "s" keeps the DISTANCE kind but falls back to 5 m.
        val wrong = StepMode.fromJson(JSONObject().put("kind", "distance").put("dist", Quantity(3.0, "s").toJson()))
        assertEquals(StepKind.DISTANCE, wrong.kind)
        assertEquals(Quantity(5.0, "m"), wrong.dist)
        // A distance mode with no dist at all also selects a 5 m step.
        assertEquals(Step(5.0, null), StepPolicy.select(StepMode.fromJson(JSONObject().put("kind", "distance")), null))
        val mode = StepMode(StepKind.TIME, time = Quantity(2.0, "min"))
        assertEquals(mode, StepMode.fromJson(mode.toJson()))
    }

    @Test
    fun pairLinkParsesAndNormalizesCodes() {
        // The link has surrounding space, a percent-encoded server, a lowercase code with a hyphen
        // and a fragment. The server comes back decoded, and the code uppercased without the
        // hyphen.
        val link = PairLink.parse(" campg://pair?server=https%3A%2F%2Fh.example%2Farpg%2F&code=ab12-cd34#x")!!
        assertEquals("https://h.example/arpg/", link.server.site)
        assertEquals("AB12CD34", link.code)
        // A link is rejected for the wrong scheme, for no query, for a missing server, or for a
        // code of the wrong length: eight characters pass, three and nine fail.
        assertNull(PairLink.parse("https://h.example/?code=AB12CD34"))
        assertNull(PairLink.parse("campg://pair"))
        assertNull(PairLink.parse("campg://pair?server=h.example&code=ABC"))
        assertNull(PairLink.parse("campg://pair?code=AB12CD34"))
        assertNull(PairLink.normalizeCode("AB12CD345"))
    }

    @Test
    fun serverUrlFindsTheSiteAndApi() {
        // An api path, a site without a trailing slash, a page under the site and an address
        // without a scheme all reduce to the same site. The api is that site plus "api/", and a
        // missing scheme becomes https.
        for (typed in listOf("https://server.example:30443/arpg/api/", "https://server.example:30443/arpg",
            "https://server.example:30443/arpg/Viewer.html", "server.example:30443/arpg/")) {
            val u = ServerUrl.parse(typed)!!
            assertEquals(typed, "https://server.example:30443/arpg/", u.site)
            assertEquals("https://server.example:30443/arpg/api/", u.api)
        }
        // An explicit http scheme is kept and a trailing slash is added. Other schemes and blank
        // input give null.
        assertEquals("http://h/", ServerUrl.parse("http://h")!!.site)
        assertNull(ServerUrl.parse("ftp://h/"))
        assertNull(ServerUrl.parse("  "))
    }

    @Test
    fun traceIndexUnionsChunksByHash() {
        fun chunk(hash: String, t0: Long, t1: Long, n: Int) =
            JSONObject().put("hash", hash).put("t0", t0).put("t1", t1).put("n", n).put("lenM", 10)
        val empty = TraceIndex.empty("dev", "20261216")
        // The yyyyMMdd day key appears with dashes in the index name.
        assertEquals("Companion trace 2026-12-16", empty.getString("name"))
        val one = TraceIndex.addChunks(empty, listOf(chunk("b", 500, 900, 3)))
        // Chunk "b" comes again with the same hash, so it counts once. Totals are n 2 + 3 = 5 and
        // lenM 10 + 10 = 20, with the earliest t0 (100) and the latest t1 (1000).
        val both = TraceIndex.addChunks(one, listOf(chunk("a", 100, 1_000, 2), chunk("b", 500, 900, 3)))
        assertEquals(0, empty.getInt("n"))
        assertEquals(1, one.getJSONArray("chunks").length())
        assertEquals(listOf("a", "b"), (0..1).map { both.getJSONArray("chunks").getJSONObject(it).getString("hash") })
        assertEquals(5, both.getInt("n"))
        assertEquals(20, both.getInt("lenM"))
        assertEquals(100, both.getLong("t0"))
        assertEquals(1_000, both.getLong("t1"))
    }

    @Test
    fun barometerTakesItsBaselineThenSmoothsHeight() {
        val b = Barometer(refCount = 2, alpha = 0.5)
        // With refCount 2, the first two readings only build the baseline and give null. The third
        // reading at the same pressure gives height 0.
        assertNull(b.update(1000.0))
        assertNull(b.update(1000.0))
        assertEquals(0.0, b.update(1000.0)!!, 1e-9)
        // Lower pressure must read as a gain in height.
        assertTrue(b.update(999.0)!! > 0.0)
        // A five-minute time step still gives a 60,000 ms location interval.
        assertEquals(60_000L, LocationPlan.from(DeviceSettings(step = StepMode(StepKind.TIME, time = Quantity(5.0, "min")))).intervalMs)
    }
}
