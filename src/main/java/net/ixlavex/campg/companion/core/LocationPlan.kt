/*
 * Maps the device's step setting to location request timings; only a usable time step sets the
 * interval, and anything else uses 2 s.
 */
package net.ixlavex.campg.companion.core

/** Resolves the device's step setting into a concrete location request. */
data class LocationPlan(val intervalMs: Long, val minIntervalMs: Long, val maxDelayMs: Long) {
    companion object {
        fun from(s: DeviceSettings): LocationPlan {
            val interval = when (s.step.kind) {
                StepKind.TIME -> if (s.step.time.isTime()) {
                    s.step.time.millis().toLong().coerceIn(1_000L, 60_000L)
                } else 2_000L
                else -> 2_000L
            }
            // Example: a 30 s step gives interval 30000, min interval 1000, and max delay 150000
            // clamped down to 60000.
            return LocationPlan(
                intervalMs = interval,
                minIntervalMs = minOf(interval, 1_000L),
                maxDelayMs = (interval * 5).coerceIn(10_000L, 60_000L),
            )
        }
    }
}
