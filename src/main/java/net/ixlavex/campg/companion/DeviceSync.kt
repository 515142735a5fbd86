package net.ixlavex.campg.companion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat

import net.ixlavex.campg.companion.core.ApiException
import net.ixlavex.campg.companion.core.Wire

import org.json.JSONObject

/**
 * Phone settings (entity `device`) and phone status (entity `devstat`) over the regular
 * entity sync.
 */
object DeviceSync {

    /** Entity type + uid prefix of the server-side settings entity. */
    const val SETTINGS_TYPE = "device"

    /** Entity type + uid prefix of the phone-status entity. */
    const val STATUS_TYPE = "devstat"

    /** The status entity is pushed at most once per interval when not forced. */
    private const val STATUS_EVERY_MS = 5 * 60 * 1000L

    /**
     * For example, device id "abc" gives "device:abc".
     */
    fun settingsUid(deviceId: String) = "$SETTINGS_TYPE:$deviceId"

    fun statusUid(deviceId: String) = "$STATUS_TYPE:$deviceId"

    /**
     * Pull the server settings entity. A new copy is stored and returned as `true` so the caller
     * re-applies it; an absent entity is seeded with the phone's current effective settings.
     * A 401 clears the stored token.
     */
    fun pollSettings(ctx: Context, prefs: Prefs = Prefs(ctx)): Boolean {
        // Without a stored server and token nothing is fetched and nothing is re-applied.
        val server = prefs.server ?: return false
        val token = prefs.token ?: return false
        val api = ApiClient(server, token)
        val uid = settingsUid(prefs.deviceId)
        return try {
            val remote = api.get(listOf(uid)).find { it.uid == uid }
            // Set only after the request succeeded; a failed poll leaves the previous time.
            prefs.lastSettingsPollAt = System.currentTimeMillis()
            when {
                remote?.payload != null -> {
                    // A deleted entity is ignored and the stored settings stay as they were.
                    if (remote.deleted) return false
                    // The seq match alone is not enough: if the stored JSON was cleared, the same
                    // seq is stored again.
                    if (remote.seq == prefs.serverSettingsSeq && prefs.serverSettingsJson != null) {
                        return false // already applied
                    }
                    prefs.serverSettingsJson = remote.payload.toString()
                    prefs.serverSettingsSeq = remote.seq
                    true
                }
                // Only a fully absent entity is seeded; one present without a payload is left
                // alone.
                remote == null -> {
                    seed(api, prefs, uid)
                    false
                }
                else -> false // entity without a payload
            }
        } catch (e: ApiException) {
            // Only a 401 signs the device out; other errors are just recorded.
            if (e.status == 401) handleRevoked(prefs) else prefs.lastError = "settings: ${e.message}"
            false
        }
    }

    /** Create the settings entity from the phone's current effective settings. */
    private fun seed(api: ApiClient, prefs: Prefs, uid: String) {
        val payload = prefs.effectiveSettings().toJson()
            .put("label", Build.MODEL)
            .put("kind", "companion")
        val item = Wire.entityItem(uid, SETTINGS_TYPE, payload, System.currentTimeMillis(), "Phone ${Build.MODEL}")
        // No result from the push means nothing is stored locally.
        val result = api.push(listOf(item)).firstOrNull() ?: return
        // Keep the seeded payload only when the server accepted it.
        if (result.status == "ok" || result.status == "same") {
            prefs.serverSettingsJson = payload.toString()
            // The seq comes from the push result, so the next poll of the same entity matches and
            // is skipped.
            prefs.serverSettingsSeq = result.seq
        }
    }

    private fun handleRevoked(prefs: Prefs) {
        prefs.lastError = "The server no longer accepts this device's token. Sign in again."
        // With the token gone, pollSettings and pushStatus return early until the next sign-in.
        prefs.token = null
    }

    /**
     * Push the phone's status entity at most every five minutes (unless [force]). API errors are
     * swallowed (and a 401 revokes the sign-in state).
     */
    fun pushStatus(ctx: Context, prefs: Prefs = Prefs(ctx), force: Boolean = false) {
        val server = prefs.server ?: return
        val token = prefs.token ?: return
        val now = System.currentTimeMillis()
        // With the last push at 1_000_000 and now 1_200_000, 200_000 ms is under 300_000, so
        // nothing is sent.
        if (!force && now - prefs.lastStatusPushAt < STATUS_EVERY_MS) return
        try {
            val uid = statusUid(prefs.deviceId)
            val item = Wire.entityItem(uid, STATUS_TYPE, statusPayload(ctx, prefs, now), now,
                "Status of ${Build.MODEL}")
            ApiClient(server, token).push(listOf(item))
            // Reached only when the request did not throw; individual result statuses are not
            // checked.
            prefs.lastStatusPushAt = now
        } catch (e: ApiException) {
            if (e.status == 401) handleRevoked(prefs)
            // Anything else: leave the timestamp untouched, so the next call retries.
        }
    }

    /** Build the status payload (`app` carries only the versionName). */
    fun statusPayload(ctx: Context, prefs: Prefs, now: Long): JSONObject {
        // A null receiver registers nothing and returns the current sticky battery intent, or
        // null.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing level stays -1 and is sent as null; level 45 on scale 50 gives 90.
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Any nonzero plug type (AC, USB, wireless) counts as charging.
        val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val db = SampleDb.get(ctx)
        return JSONObject()
            .put("label", Build.MODEL)
            .put("app", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?")
            .put("lastSeen", now)
            .put("tracking", TrackingService.running)
            .put("paused", prefs.paused)
            .put("battery", if (level >= 0) Math.round(level * 100f / scale) else JSONObject.NULL)
            .put("charging", charging)
            .put("batteryUnrestricted", isIgnoringBatteryOptimizations(ctx))
            .put("permissions", JSONObject()
                .put("fineLocation", granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION))
                .put("backgroundLocation", granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                .put("activityRecognition", granted(ctx, Manifest.permission.ACTIVITY_RECOGNITION)))
            .put("lastFixAt", prefs.lastFixAt)
            .put("accM", if (prefs.lastFixAccM >= 0f) prefs.lastFixAccM.toDouble() else JSONObject.NULL)
            .put("pending", db.pendingCount())
            .put("lastUploadAt", prefs.lastUploadAt)
            .put("settingsSeq", prefs.serverSettingsSeq)
            .put("settingsSource", when {
                // An enabled override wins over received server settings in the reported source.
                prefs.overrideEnabled -> "override"
                prefs.serverSettingsJson != null -> "server"
                else -> "default"
            })
    }

    private fun granted(ctx: Context, permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
}
