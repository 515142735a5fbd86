package net.ixlavex.campg.companion

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import net.ixlavex.campg.companion.core.DeviceSettings
import net.ixlavex.campg.companion.core.ServerUrl

/**
 * Companion app settings: a plain [SharedPreferences] for non-secret flags, and an
 * [EncryptedSharedPreferences] (Android Keystore-backed) for the bearer token so it never
 * sits in plaintext on disk.
 */
class Prefs(context: Context) {

    /**
     * Holding the application context keeps this object from pinning an Activity, however long it
     * lives.
     */
    private val app = context.applicationContext
    /**
     * This must stay a different file from the encrypted store's "companion_secure".
     */
    private val plain: SharedPreferences = app.getSharedPreferences("companion", Context.MODE_PRIVATE)

    // Null when the encrypted store can't be created; the token is then neither read nor kept.
    private val secure: SharedPreferences? by lazy {
        // Any failure building the key or the store yields null. The token getter then returns
        // null and its setter does nothing, so signedIn stays false.
        runCatching {
            val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                app, "companion_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrNull()
    }

    /** Bearer token, or null when signed out. */
    var token: String?
        get() = secure?.getString(KEY_TOKEN, null)
        set(v) { secure?.edit()?.apply { if (v == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, v) }?.apply() }

    /**
     * A stored token without a configured server still counts as signed out.
     */
    val signedIn: Boolean get() = token != null && server != null

    /** Username the current token belongs to (optional). */
    var username: String?
        get() = plain.getString(KEY_USERNAME, null)
        set(v) { plain.edit().putString(KEY_USERNAME, v).apply() }

    /** The configured server origin, or null until one is set. */
    var server: ServerUrl?
        get() = plain.getString(KEY_SITE, null)?.let { ServerUrl.parse(it) }
        set(v) { plain.edit().apply { if (v == null) remove(KEY_SITE) else putString(KEY_SITE, v.site) }.apply() }

    /** Stable id for this phone. Generated once. */
    val deviceId: String
        get() = plain.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString()
            .replace("-", "").take(12)
                .also { plain.edit().putString(KEY_DEVICE_ID, it).apply() }

    /** User wants tracking on (the start/stop toggle). */
    var wantTracking: Boolean
        get() = plain.getBoolean(KEY_WANT_TRACKING, false)
        set(v) { plain.edit().putBoolean(KEY_WANT_TRACKING, v).apply() }

    /** The service is paused. Lets the UI show *why* it isn't sampling. */
    var paused: Boolean
        get() = plain.getBoolean(KEY_PAUSED, false)
        set(v) { plain.edit().putBoolean(KEY_PAUSED, v).apply() }

    // --- Remotely-managed settings -----------------------------------------------

    /** Last device settings JSON read from the server, or null before first successful poll. */
    var serverSettingsJson: String?
        get() = plain.getString(KEY_SRV_JSON, null)
        set(v) { plain.edit().putString(KEY_SRV_JSON, v).apply() }

    /** Seq of the stored server settings; a poll that sees the same seq leaves them as they are. */
    var serverSettingsSeq: Long
        get() = plain.getLong(KEY_SRV_SEQ, 0L)
        set(v) { plain.edit().putLong(KEY_SRV_SEQ, v).apply() }

    /** Local override toggle. */
    var overrideEnabled: Boolean
        get() = plain.getBoolean(KEY_OVERRIDE_ON, false)
        set(v) { plain.edit().putBoolean(KEY_OVERRIDE_ON, v).apply() }

    /**
     * Used only while overrideEnabled is true. It is kept while the toggle is off, so turning it
     * back on restores the same override.
     */
    var overrideJson: String?
        get() = plain.getString(KEY_OVERRIDE_JSON, null)
        set(v) { plain.edit().putString(KEY_OVERRIDE_JSON, v).apply() }

    /** Effective settings the service applies (local override > server > defaults). */
    fun effectiveSettings(): DeviceSettings = DeviceSettings.parse(
        if (overrideEnabled) overrideJson else serverSettingsJson,
    )

    /** Where the effective settings currently come from — shown on the screen so "why isn't
     *  my setting applying" is obvious at the field. */
    val settingsSource: String
        get() = when {
            // The override wins even when overrideJson is null, matching effectiveSettings, which
            // passes overrideJson whenever the toggle is on.
            overrideEnabled -> "local override"
            // Reading deviceId here creates and stores an id on first use, because its getter
            // persists one when none exists.
            serverSettingsJson != null -> "server (device:${deviceId}, seq $serverSettingsSeq)"
            else -> "local defaults (no server settings read yet)"
        }

    /** When a batch last went up to the server (ms since epoch; 0 = never). */
    var lastUploadAt: Long
        get() = plain.getLong(KEY_LAST_UPLOAD, 0L)
        set(v) { plain.edit().putLong(KEY_LAST_UPLOAD, v).apply() }

    /** Short note about the last failed network attempt, null when fine. */
    var lastError: String?
        get() = plain.getString(KEY_LAST_ERROR, null)
        set(v) { plain.edit().putString(KEY_LAST_ERROR, v).apply() }

    /** When we last read remote settings. */
    var lastSettingsPollAt: Long
        get() = plain.getLong(KEY_LAST_SETTINGS_POLL, 0L)
        set(v) { plain.edit().putLong(KEY_LAST_SETTINGS_POLL, v).apply() }

    /** When the phone last reported state back to the server. */
    var lastStatusPushAt: Long
        get() = plain.getLong(KEY_LAST_STATUS_PUSH, 0L)
        set(v) { plain.edit().putLong(KEY_LAST_STATUS_PUSH, v).apply() }

    /** Last GPS fix sampled locally (time + accuracy; -1 accuracy = none yet). */
    var lastFixAt: Long
        get() = plain.getLong(KEY_LAST_FIX_AT, 0L)
        set(v) { plain.edit().putLong(KEY_LAST_FIX_AT, v).apply() }
    /**
     * -1 is the value read before any fix is stored, so it marks "none yet" rather than a real
     * accuracy.
     */
    var lastFixAccM: Float
        get() = plain.getFloat(KEY_LAST_FIX_ACC, -1f)
        set(v) { plain.edit().putFloat(KEY_LAST_FIX_ACC, v).apply() }

    /**
     * Server, deviceId, override, paused and the timestamps survive sign-out. The settings cursor
     * goes back to 0, the getter's default, so the next poll starts as on a fresh install.
     */
    fun signOutLocal() {
        token = null
        username = null
        wantTracking = false
        serverSettingsJson = null
        serverSettingsSeq = 0L
    }

    /**
     * These strings are the names already stored on disk. Renaming one makes its getter fall back
     * to the default and leaves the old value orphaned.
     */
    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_SITE = "site"
        const val KEY_USERNAME = "username"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_WANT_TRACKING = "wantTracking"
        const val KEY_PAUSED = "paused"
        const val KEY_SRV_JSON = "serverSettings"
        const val KEY_SRV_SEQ = "serverSettingsSeq"
        const val KEY_OVERRIDE_ON = "overrideEnabled"
        const val KEY_OVERRIDE_JSON = "overrideJson"
        const val KEY_LAST_UPLOAD = "lastUploadAt"
        const val KEY_LAST_ERROR = "lastError"
        const val KEY_LAST_SETTINGS_POLL = "lastSettingsPollAt"
        const val KEY_LAST_STATUS_PUSH = "lastStatusPushAt"
        const val KEY_LAST_FIX_AT = "lastFixAt"
        const val KEY_LAST_FIX_ACC = "lastFixAccM"
    }
}
