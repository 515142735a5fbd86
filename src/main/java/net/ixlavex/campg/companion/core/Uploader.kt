/*
 * Moves stored position samples to the server as chunk blobs plus one index document per UTC day.
 * A run takes pending samples, splits them into ranges, encodes and hashes each range, and builds
 * a metadata entry per chunk. Missing blobs are uploaded before any index is pushed, so an index
 * never lists a blob the server lacks. Each day's index is merged and pushed with its last known
 * seq, re-merging on conflict. Samples are marked uploaded only after that push succeeds.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Blobs first, indexes second, and only marks samples uploaded once the gtrace
 * index holding them is confirmed.
 */
class Uploader(
    private val api: SyncApi,
    private val store: UploadStore,
    private val deviceId: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Upload up to [maxSamples] unuploaded positions. Safe to call repeatedly. */
    fun run(maxSamples: Int = 5000): UploadReport {
        val pending = store.pending(maxSamples)
        // An empty queue returns a zero report without any network call.
        if (pending.isEmpty()) return UploadReport(0, 0)

        val samples = pending.map { it.sample }
        // Each range indexes both samples and pending, which line up because samples is a plain
        // map of pending.
        val prepared = Chunker.split(samples).map { range ->
            val slice = samples.subList(range.first, range.last + 1)
            val blob = Chunker.encode(deviceId, slice).toByteArray()
            // The hash of the encoded bytes keys both the blob and its index entry, so identical
            // chunks collapse to one entry in addChunks.
            val hash = Wire.sha256Hex(blob)
            // Sums distances between consecutive samples: three samples give two distances, and a
            // single sample gives zero.
            val lenM = (1 until slice.size).sumOf { i -> Geo.distanceM(slice[i - 1], slice[i]) }
            // The day comes from the chunk's first sample, so a chunk crossing UTC midnight is
            // listed only under its starting day.
            Prepared(
                range = range,
                bytes = blob,
                hash = hash,
                meta = JSONObject()
                    .put("hash", hash)
                    .put("t0", slice.first().t)
                    .put("t1", slice.last().t)
                    .put("n", slice.size)
                    .put("bytes", blob.size)
                    .put("lenM", Math.round(lenM)),
                day = Wire.utcDay(slice.first().t),
                ids = pending.subList(range.first, range.last + 1).map { it.id },
                last = slice.last(),
            )
        }

        // bytes the server already holds are never re-sent
        val have = api.blobsHas(prepared.map { it.hash }.distinct())
        for (p in prepared) {
            if (p.hash !in have) api.putBlob(p.hash, p.bytes)
        }

        // one index update per day touched
        for ((day, group) in prepared.groupBy { it.day }) {
            val metas = group.map { it.meta }
            // groupBy keeps input order, so this is the final sample of the day's last chunk; its
            // lat and lon go on the index item.
            pushIndex(day, metas, group.last().last)
            // Reached only if pushIndex returns; if it throws, these ids stay pending and the next
            // run retries, skipping blobs already held.
            store.markUploaded(group.flatMap { it.ids })
        }
        // Counts every prepared chunk, including those whose blobs were not re-sent.
        return UploadReport(samples.size, prepared.size)
    }

    private fun pushIndex(day: String, metas: List<JSONObject>, last: Sample) {
        val uid = indexUid(deviceId, day)
        val state = store.indexState(uid)
        // Without cached state, the index starts as an empty document for this device and day.
        val payload = state?.payload ?: TraceIndex.empty(deviceId, day)
        var merged = TraceIndex.addChunks(payload, metas)
        var seq: Long? = state?.seq
        var fresh = false

        // Three attempts at most; only ok or same ends the loop early.
        repeat(3) {
            val item = Wire.entityItem(
                uid, TraceIndex.TYPE, merged, now(), TraceIndex.label(day), null,
                last.lat, last.lon, null, seq, fresh,
            )
            val r = api.push(listOf(item)).firstOrNull { it.uid == uid }
                ?: throw ApiException(500, "No answer for $uid")
            when (r.status) {
                "ok", "same" -> {
                    // The server's returned seq is cached with the merged doc so the next push
                    // starts from it.
                    store.saveIndexState(uid, merged, r.seq)
                    return
                }
                // Another pusher landed first (or our seq is stale). Losing a race
                // does not mean losing a chunk — re-merge our chunks into their
                // document and push again.
                "conflict", "stale" -> {
                    val server = api.get(listOf(uid)).firstOrNull { it.uid == uid }
                    val serverPayload = server?.payload
                    if (server != null && !server.deleted && serverPayload != null) {
                        // Union by hash keeps every chunk the server lists and adds ours, so
                        // neither side's chunks are dropped.
                        merged = TraceIndex.addChunks(serverPayload, chunkMetas(merged))
                        seq = server.seq
                        fresh = false
                    } else {
                        // no live server copy: push ours as a new entity
                        fresh = true
                        seq = null
                    }
                }
                else -> throw ApiException(500, "Unexpected push status ${r.status} for $uid")
            }
        }
        // After three conflicts the exception leaves this day's samples pending for a later run.
        throw ApiException(409, "Could not update $uid after retries")
    }

    /** The chunk metas listed in [payload]. */
    private fun chunkMetas(payload: JSONObject): List<JSONObject> {
        val arr = payload.optJSONArray("chunks") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private class Prepared(
        val range: IntRange,
        val bytes: ByteArray,
        val hash: String,
        val meta: JSONObject,
        val day: String,
        val ids: List<Long>,
        val last: Sample,
    )

    companion object {
        /**
         * One uid per device and day, so every run for that day updates the same entity.
         */
        fun indexUid(deviceId: String, day: String) = "gtrace:$deviceId-$day"
    }
}
