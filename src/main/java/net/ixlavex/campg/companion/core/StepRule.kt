package net.ixlavex.campg.companion.core

import org.json.JSONObject

/** One smart-interval rule: samples under [maxKmh] record every [step]; a null [maxKmh] catches
 *  speeds no other rule does (see [StepPolicy.select]). */
data class StepRule(val maxKmh: Double?, val step: Quantity) {
    fun toJson(): JSONObject = JSONObject()
        .put("", maxKmh ?: JSONObject.NULL)
        .put("value", step.v)
        .put("unit", step.unit)

    companion object {
        fun fromJson(o: JSONObject?): StepRule? {
            o ?: return null
            val max = if (o.has("") && !o.isNull("")) o.optDouble("", Double.NaN) else null
            if (max != null && (max.isInfinite() || max.isNaN() || max <= 0)) return null
            val q = Quantity(o.optDouble("value", Double.NaN), o.optString("unit"))
            return if (q.valid) StepRule(max, q) else null
        }
    }
}
