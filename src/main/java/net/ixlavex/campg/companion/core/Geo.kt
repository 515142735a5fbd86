/*
 * Computes the great-circle distance in metres between two coordinates, or between two samples.
 */
package net.ixlavex.campg.companion.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** 대권 거리(미터), 하버사인 공식. */
object Geo {
    private const val R = 6_371_008.8 // m (구면 반경)

    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = lat1 * Math.PI / 180.0
        val p2 = lat2 * Math.PI / 180.0
        val dLat = p2 - p1
        val dLon = (lon2 - lon1) * Math.PI / 180.0
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(p1) * cos(p2) * sin(dLon / 2) * sin(dLon / 2)
        // One degree of latitude gives about 6371008.8 × π/180 ≈ 111195 m.
        return 2.0 * R * asin(sqrt(a))
    }

    fun distanceM(a: Sample, b: Sample) = distanceM(a.lat, a.lon, b.lat, b.lon)
}
