package net.ixlavex.campg.companion.core

/** What the interval is expressed in — see [StepPolicy.select] and [StepMode]. */
enum class StepKind(val wire: String) {
    DISTANCE("distance"), TIME("time"), SMART("smart");
    companion object {
        fun of(s: String?): StepKind? = entries.firstOrNull { it.wire == s }
    }
}
