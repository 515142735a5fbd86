/*
 * Represents one location sample and converts it to and from JSON. Writing rounds each value to a
 * fixed number of decimals and leaves out null optional fields. Reading requires t, lat and lon,
 * defaults accM to 0, and treats missing or JSON-null optional doubles as null.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONObject

/** A single location sample; optional fields are omitted from JSON when absent. */
data class Sample(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val accM: Double,
    val alt: Double? = null,
    val baroUp: Double? = null,
    val speed: Double? = null,
    val bearing: Double? = null,
    val steps: Int? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("t", t)
        put("lat", round(lat, 7))
        put("lon", round(lon, 7))
        put("accM", round(accM, 1))
        alt?.let { put("alt", round(it, 1)) }
        baroUp?.let { put("baroUp", round(it, 2)) }
        speed?.let { put("speed", round(it, 2)) }
        // Bearing is rounded to a whole number.
        bearing?.let { put("bearing", round(it, 0)) }
        steps?.let { put("steps", it) }
    }

    companion object {
        fun fromJson(o: JSONObject) = Sample(
            t = o.getLong("t"),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            accM = o.optDouble("accM", 0.0),
            alt = opt(o, "alt"),
            baroUp = opt(o, "baroUp"),
            speed = opt(o, "speed"),
            bearing = opt(o, "bearing"),
            steps = if (o.has("steps")) o.getInt("steps") else null,
        )

        private fun opt(o: JSONObject, k: String): Double? =
            if (o.has(k) && !o.isNull(k)) o.getDouble(k) else null

        /**
         * Rounds to the nearest value at the given number of decimals by scaling. Example:
         * round(12.345, 1) scales to 123.45, rounds to 123 and gives 12.3.
         */
        fun round(v: Double, digits: Int): Double {
            val p = Math.pow(10.0, digits.toDouble())
            return Math.round(v * p) / p
        }
    }
}
