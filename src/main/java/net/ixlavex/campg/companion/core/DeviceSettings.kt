/*
 * Holds a device's tracking settings and converts them to and from JSON. fromPayload overlays the
 * fields that are present on a base and clamps the numbers, and parse wraps it so empty or broken
 * text falls back to that base.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONObject

/**
 * 기기 추적 설정: 추적 중단 · 스텝 샘플링 · 업로드 주기 · 고도 · 보존 기간.
 *
 * worldUid — 이 기기가 배치된 world 의 uid. null = 미배치.
 */
data class DeviceSettings(
    val tracing: Boolean = true,
    val step: StepMode = StepMode(StepKind.SMART),
    val uploadIntervalSec: Int = 300,
    val height: Boolean = true,
    val retentionDays: Int = 30,
    val worldUid: String? = null,
) {
    /**
     * An unassigned world is written as JSON null rather than left out, so fromPayload reads it
     * back as cleared instead of keeping the base value.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("tracing", tracing)
            .put("step", step.toJson())
            .put("uploadIntervalSec", uploadIntervalSec)
            .put("height", height)
            .put("retentionDays", retentionDays)
            .put("world", worldUid ?: JSONObject.NULL)

    companion object {
        // The upload interval is clamped to this range, so 10 becomes 30 and 99999 becomes 21600.
        const val MIN_UPLOAD_SEC = 30
        const val MAX_UPLOAD_SEC = 21600

        /**
         * 페이로드 → 설정. 모르는 필드는 무시, 없는 필드는 [base]
         * 값으로 둔다. 숫자는 허용 범위로 제한.
         */
        fun fromPayload(o: JSONObject?, base: DeviceSettings = DeviceSettings()): DeviceSettings {
            // A null payload returns base unchanged, with no clamping applied.
            if (o == null) return base
            // The world field has three cases: a missing key keeps base.worldUid, an explicit null
            // clears it, and an empty string also clears it. Retention days are clamped to 1–3650.
            return DeviceSettings(
                tracing = if (o.has("tracing")) o.optBoolean("tracing", base.tracing) else base.tracing,
                step = StepMode.fromJson(o.optJSONObject("step"), base.step),
                uploadIntervalSec = (if (o.has("uploadIntervalSec"))
                    o.optInt("uploadIntervalSec", base.uploadIntervalSec)
                else base.uploadIntervalSec).coerceIn(MIN_UPLOAD_SEC, MAX_UPLOAD_SEC),
                height = if (o.has("height")) o.optBoolean("height", base.height) else base.height,
                retentionDays = (if (o.has("retentionDays"))
                    o.optInt("retentionDays", base.retentionDays)
                else base.retentionDays).coerceIn(1, 3650),
                worldUid =
                    if (o.has("world") && !o.isNull("world")) o.optString("world").ifEmpty { null }
                    else if (!o.has("world")) base.worldUid else null,
            )
        }

        /** JSON 문자열 → 설정. 비었거나 깨지면 [base]. */
        fun parse(text: String?, base: DeviceSettings = DeviceSettings()): DeviceSettings =
            try {
                // Any parse or payload exception, including malformed JSON, is caught and returns
                // base.
                if (text.isNullOrBlank()) base else fromPayload(JSONObject(text), base)
            } catch (e: Exception) {
                base
            }
    }
}
