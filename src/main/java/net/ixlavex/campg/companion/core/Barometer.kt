package net.ixlavex.campg.companion.core

/**
 * 기압(hPa) → 상대 고도(m).
 * 기준선 = 처음 refCount 개 샘플 평균 = 0m. 지수 이동 평균 smoothing.
 */
class Barometer(
    private val refCount: Int = 10,
    private val alpha: Double = 0.15,
) {
    private var n = 0
    private var sum = 0.0
    private var ref = Double.NaN
    private var smooth = Double.NaN

    /** 상대 고도(m). 기준선 수집 중이면 null. */
    fun update(hPa: Double): Double? {
        if (ref.isNaN()) {
            sum += hPa
            n += 1
            // With refCount 10, calls 1 to 10 return null and the tenth sets the baseline.
            if (n >= refCount) ref = sum / n.toDouble()
            return null
        }
        // Pressure equal to the baseline gives 0 m, and lower pressure gives a positive height.
        var rel = 44330.0 * (1.0 - Math.pow(hPa / ref, 0.1903))
        // The first reading seeds the average unsmoothed.
        if (!smooth.isNaN()) rel = smooth + alpha * (rel - smooth)
        smooth = rel
        return rel
    }

    val current: Double? get() = if (smooth.isNaN()) null else smooth

    fun reset() {
        n = 0; sum = 0.0; ref = Double.NaN; smooth = Double.NaN
    }
}
