package net.ixlavex.campg.companion.core

/** One selected interval — exactly one of [distanceM]/[timeMs] is non-null (the other is null). */
data class Step(val distanceM: Double?, val timeMs: Double?)
