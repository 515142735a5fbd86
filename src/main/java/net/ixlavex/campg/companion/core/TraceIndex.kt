package net.ixlavex.campg.companion.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * gtrace index DOC builder. A gtrace entity is a per-day INDEX — its payload lists
 * the uploaded chunk blobs; the blobs hold the encoded samples. The index is
 * monotonic: you *add* chunks, you never replace — that is why [addChunks] is a
 * union, and why concurrent pushers merge instead of clobbering each other.
 */
object TraceIndex {
    const val TYPE = "gtrace"

    /**
     * Reads day as yyyyMMdd: the first eight characters are split 4-2-2, and a shorter string
     * throws.
     */
    fun label(day: String): String =
        "Companion trace ${day.substring(0, 4)}-${day.substring(4, 6)}-${day.substring(6, 8)}"

    /**
     * Goes through addChunks with no chunks, so n and lenM start at 0 and t0/t1 stay absent.
     */
    fun empty(deviceId: String, day: String): JSONObject =
        addChunks(
            JSONObject()
                .put("kind", "geo")
                .put("device", deviceId)
                .put("day", day)
                .put("name", label(day))
                .put("chunks", JSONArray()),
            emptyList(),
        )

    /**
     * Union [payload] (the current doc) with [add] (chunks to add), refreshing
     * the aggregate n/lenM/t0/t1. A chunk already present — same blob hash — is
     * not counted twice.
     */
    fun addChunks(payload: JSONObject, add: List<JSONObject>): JSONObject {
        val merged = LinkedHashMap<String, JSONObject>()
        val have = payload.optJSONArray("chunks") ?: JSONArray()
        for (i in 0 until have.length()) {
            val meta = have.getJSONObject(i)
            // Keyed by blob hash, so an entry in add with a hash already present replaces the
            // existing meta rather than adding a second one.
            merged[meta.getString("hash")] = meta
        }
        for (meta in add) {
            merged[meta.getString("hash")] = meta
        }

        val chunks = merged.values.sortedBy { it.optLong("t0") }
        // Parsed copy, so the caller's payload object is left unmodified.
        val doc = JSONObject(payload.toString())
        doc.put("chunks", JSONArray(chunks))
        doc.put("n", chunks.sumOf { it.optInt("n") })
        doc.put("lenM", chunks.sumOf { it.optLong("lenM") })
        // With no chunks, any t0/t1 already in payload are kept as they were.
        if (chunks.isNotEmpty()) {
            doc.put("t0", chunks.first().optLong("t0"))
            // Max rather than the last chunk's t1, because the sort is by t0 only and chunks may
            // overlap.
            doc.put("t1", chunks.maxOf { it.optLong("t1") })
        }
        return doc
    }
}
