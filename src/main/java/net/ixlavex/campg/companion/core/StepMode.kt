package net.ixlavex.campg.companion.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's interval settings: one of three ways ([kind]) to express the dropped-point step, plus
 * the parameters hung on each. All three sets are kept and persisted; [kind] is what the recorder
 * actually uses (see [StepPolicy.select]).
 *
 * [rules] matter only for SMART. A rule without a speed limit catches every speed the others don't.
 */
data class StepMode(
    val kind: StepKind,
    val dist: Quantity = Quantity(5.0, "m"),
    val time: Quantity = Quantity(5.0, "s"),
    val modeName: String = "GPS walking / driving",
    val rules: List<StepRule> = DEFAULT_RULES,
) {
    /** Persistence shape; [fromJson] reads it back. */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.wire)
        .put("dist", dist.toJson())
        .put("time", time.toJson())
        .put("modeName", modeName)
        .put("rules", JSONArray(rules.map { it.toJson() }))

    companion object {
        val DEFAULT_RULES = listOf(StepRule(10.0, Quantity(5.0, "m")), StepRule(null, Quantity(20.0, "m")))
        /** Tolerant of missing fields — anything absent keeps [fallback]'s value. Without top-level
         *  rules, the rules and name are read from an object nested under `mode`. */
        fun fromJson(o: JSONObject?, fallback: StepMode = StepMode(StepKind.SMART)): StepMode {
            o ?: return fallback
            val kind = StepKind.of(o.optString("kind")) ?: fallback.kind
            val rulesArray = o.optJSONArray("rules")
            var name = o.optString("modeName", "").takeIf { it.isNotEmpty() }
            val legacy = o.optJSONObject("mode")
            val modeArray = rulesArray ?: legacy?.optJSONArray("rules")
            if (rulesArray == null && legacy != null && name == null) {
                name = legacy.optString("name", "").takeIf { it.isNotEmpty() }
            }
            val rules = modeArray?.let { a ->
                buildList { for (i in 0 until a.length()) StepRule.fromJson(a.optJSONObject(i))?.let { add(it) } }
            }
            // A stored quantity of the wrong kind falls back.
            val dist = Quantity.fromJson(o.optJSONObject("dist"))?.takeIf { it.isDistance() } ?: fallback.dist
            val time = Quantity.fromJson(o.optJSONObject("time"))?.takeIf { it.isTime() } ?: fallback.time
            return StepMode(kind,
                dist, time,
                name ?: fallback.modeName,
                if (rules.isNullOrEmpty()) fallback.rules else rules)
        }
    }
}
