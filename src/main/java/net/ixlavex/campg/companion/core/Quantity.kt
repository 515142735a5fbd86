/*
 * Represents a number with a distance or time unit, converted to meters or milliseconds through
 * the unit tables. Reading from JSON rejects objects that lack either field or give an invalid
 * quantity, so fromJson returns only valid values or null.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONObject

/** Valid only if finite, > 0 and the unit is known. */
data class Quantity(val v: Double, val unit: String) {
    fun isDistance(): Boolean = unit in DIST
    fun isTime(): Boolean = unit in TIME
    val valid: Boolean get() = !v.isInfinite() && !v.isNaN() && v > 0.0 && (isDistance() || isTime())
    fun meters(): Double = v * (DIST[unit] ?: 1.0)   // only meaningful when isDistance()
    fun millis(): Double = v * (TIME[unit] ?: 1_000.0) // only meaningful when isTime()
    fun toJson(): JSONObject = JSONObject().put("v", v).put("unit", unit)

    companion object {
        val DIST = mapOf("cm" to 0.01, "m" to 1.0, "km" to 1_000.0)
        val TIME = mapOf("s" to 1_000.0, "min" to 60_000.0, "h" to 3_600_000.0)
        fun fromJson(o: JSONObject?): Quantity? = o?.let {
            if (!it.has("v") || !it.has("unit")) return null
            // A non-numeric v falls back to NaN, which fails the validity check.
            Quantity(it.optDouble("v", Double.NaN), it.optString("unit")).let { q -> if (q.valid) q else null }
        }
    }
}
