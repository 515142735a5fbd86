/*
 * Splits an ordered list of samples into index ranges for upload, and encodes or decodes them as a
 * "geo" JSON payload. split returns ranges rather than copies, so callers slice the original list.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 샘플 시퀀스를 청크로 쪼갠다. 규칙:
 *   1. 순서 그대로 — 정렬하지 않는다.
 *   2. 연속 샘플 사이 시간 간격이 [maxGapMs](기본 15분) 넘거나
 *   3. UTC 날짜가 바뀌거나
 *   4. [maxCount](기본 500개)개가 차면 끊는다.
 */
object Chunker {
    const val MAX_COUNT = 500
    const val MAX_GAP_MS = 15L * 60L * 1000L

    fun split(
        samples: List<Sample>,
        maxCount: Int = MAX_COUNT,
        maxGapMs: Long = MAX_GAP_MS,
    ): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        // The loop runs to samples.size so the last open range is flushed, and an empty list
        // yields no ranges at all.
        for (i in 1..samples.size) {
            // The day is compared with the range's first sample, not the previous one. For
            // example, 1200 samples within one day and no gaps give 0..499, 500..999 and
            // 1000..1199.
            val end =
                i == samples.size ||
                    i - start >= maxCount ||
                    samples[i].t - samples[i - 1].t > maxGapMs ||
                    Wire.utcDay(samples[i].t) != Wire.utcDay(samples[start].t)
            // The check i > start keeps an empty range from being added.
            if (end && i > start) {
                ranges.add(start until i)
                start = i
            }
        }
        return ranges
    }

    /** kind="geo" 페이로드로 인코딩. */
    @Throws(JSONException::class)
    fun encode(deviceId: String, samples: List<Sample>): String {
        val arr = JSONArray()
        samples.forEach { arr.put(it.toJson()) }
        return JSONObject()
            .put("v", 1)
            .put("kind", "geo")
            .put("device", deviceId)
            .put("samples", arr)
            .toString()
    }

    @Throws(JSONException::class)
    fun decode(text: String): List<Sample> {
        // Only the "samples" array is read, so "v", "kind" and "device" are ignored when decoding.
        val arr = JSONObject(text).getJSONArray("samples")
        return (0 until arr.length()).map { Sample.fromJson(arr.getJSONObject(it)) }
    }
}
