package net.ixlavex.campg.companion.core

import kotlin.math.max
import kotlin.math.min

/**
 * The dropped-point step policy — how often samples are recorded. Three kinds, chosen by
 * [StepMode.kind]:
 *  - DISTANCE keeps a sample at least [Quantity.meters] of real distance from the previous;
 *  - TIME keeps one at least [Quantity.millis] after it;
 *  - SMART maps the speed through the smart rules to either.
 *
 * Both distance and time steps also require movement — a real position change, scaled to the fix's
 * horizontal accuracy — so a standing position never accumulates near-duplicate samples.
 * [shouldRecord] additionally keeps a [HEARTBEAT_MS] record so a long-stopped phone never leaves a
 * hole in the track.
 */
object StepPolicy {
    const val HEARTBEAT_MS = 10 * 60_000L
    const val MAX_FLOOR_M = 25.0   // jitter floor never exceeds this many metres however bad the fix

    /** The step a quantity reduces to: the matching step field, the inactive one null. */
    private fun Quantity.selectOf(): Step =
        if (isDistance()) Step(meters(), null) else Step(null, millis())

    /** The step for the current mode + speed. A null [speedKmh] counts as 0; a speed above every
     *  limit falls to the last rule. */
    fun select(mode: StepMode, speedKmh: Double?): Step = when (mode.kind) {
        StepKind.DISTANCE -> mode.dist.selectOf()
        StepKind.TIME -> mode.time.selectOf()
        StepKind.SMART -> {
            val ordered = mode.rules.sortedBy { it.maxKmh ?: Double.POSITIVE_INFINITY}
            val v = speedKmh ?: 0.0
            (ordered.firstOrNull { it.maxKmh == null || v < it.maxKmh!! } ?: ordered.last()).step.selectOf()
        }
    }

    /** Whether to record [cand]. The first sample always records. Time steps compare the fix's own
     *  timestamps; both time and distance steps require a real position change, scaled to the fix's
     *  horizontal accuracy. */
    fun shouldRecord(step: Step, last: Sample?, cand: Sample, heartbeatMs: Long = HEARTBEAT_MS): Boolean {
        if (last == null) return true
        val dt = cand.t - last.t
        if (dt <= 0) return false
        if (dt >= heartbeatMs) return true
        val dist = Geo.distanceM(last, cand)
        val floor = min(max(cand.accM, 0.0), MAX_FLOOR_M)
        step.distanceM?.let { return dist >= max(it, floor) }
        return dt >= (step.timeMs ?: 0.0) && dist >= max(0.01, floor)
    }

    /** Speed in km/h between two fixes; null when they can't give one (gap ≤ 0). */
    fun speedKmh(a: Sample?, b: Sample): Double? {
        a ?: return null
        val dt = (b.t - a.t) / 1000.0
        return if (dt <= 0) null else Geo.distanceM(a, b) / dt * 3.6
    }
}
