/*
 * Runs location and sensor capture as a foreground service, turning each fused location fix into a
 * Sample that is stored only when the step policy accepts it. Intents drive it: START enters the
 * foreground and, once while not running, starts a one-minute settings poll on a worker thread and
 * an upload tick on the main looper; PAUSE and RESUME flip a stored flag. Each of these paths and
 * every poll ends in apply(), which rereads the effective settings and brings location updates,
 * the barometer, the step counter, the upload tick and the notification in line with them.
 * Location callbacks and the upload tick run on the main looper, while the worker polls settings
 * and writes samples.
 */
package net.ixlavex.campg.companion

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.ixlavex.campg.companion.core.Barometer
import net.ixlavex.campg.companion.core.DeviceSettings
import net.ixlavex.campg.companion.core.LocationPlan
import net.ixlavex.campg.companion.core.Sample
import net.ixlavex.campg.companion.core.StepPolicy

/**
 * Foreground service that owns all data capture. Location updates follow the [LocationPlan]
 * derived from the effective settings; the recording step is selected per fix from its speed.
 * Sensors (barometer for height, step counter for count) register only while tracing is on.
 */
class TrackingService : Service() {
    companion object {
        const val ACTION_START = "net.ixlavex.campg.companion.START"
        const val ACTION_PAUSE = "net.ixlavex.campg.companion.PAUSE"
        const val ACTION_RESUME = "net.ixlavex.campg.companion.RESUME"
        const val ACTION_STOP = "net.ixlavex.campg.companion.STOP"
        private const val CHANNEL = "tracing"
        private const val NOTIF_ID = 1

        /**
         * Volatile so the worker thread and other components see the current value; it gates the
         * one-time setup in onStartCommand and the apply() posted after each poll, and is cleared
         * by stopTracking and onDestroy.
         */
        @Volatile
        var running = false

        /**
         * A service started this way must call startForeground soon, which the START path of
         * onStartCommand does.
         */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TrackingService::class.java).setAction(ACTION_START))
        }

        /**
         * Delivered as a plain start command, which onStartCommand routes to stopTracking.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, TrackingService::class.java).setAction(ACTION_STOP))
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so settings polls and database inserts run one at a time, in submission order.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    private lateinit var prefs: Prefs
    private lateinit var db: SampleDb
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var sensors: SensorManager

    private var settings: DeviceSettings = DeviceSettings()
    private var uploadTick: Runnable? = null
    private var lastFix: Location? = null
    private var stepListening = false
    private var steps = 0
    private val baro = Barometer()
    private var baroListening = false
    /**
     * Negative means no reading since the last registration. The step counter reports a running
     * total since reboot, so the first event becomes the baseline: a first value of 12000 gives 0
     * steps, and a later 12045 gives 45.
     */
    private var stepBase = -1f
    private var kept = 0
    private var lastNotify = 0L
    /**
     * The plan behind the current fused request; null whenever updates are stopped.
     */
    private var plan: LocationPlan? = null
    private var updating = false
    /**
     * Last recorded sample, the reference StepPolicy.shouldRecord compares each new one against;
     * it is never cleared.
     */
    private var lastKept: Sample? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        db = SampleDb.get(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        createChannel()
    }

    /**
     * A null intent or any other action falls through to the start path, so a sticky restart
     * behaves like START.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTracking()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                prefs.paused = true
                apply()
                notifyNow()
                return START_STICKY
            }
            ACTION_RESUME -> {
                prefs.paused = false
                apply()
                notifyNow()
                return START_STICKY
            }
        }
        // Without fine location permission the service stops before entering the foreground.
        if (!hasFineLocation()) { stopSelf(); return START_NOT_STICKY }
        try {
            startForeground(
                NOTIF_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } catch (e: Exception) {
            prefs.lastError = "service: ${e.javaClass.simpleName} ${e.message}"
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated START while running only reapplies the settings, so the poll and the tick are
        // not scheduled twice.
        if (!running) {
            running = true
            prefs.wantTracking = true
            settings = prefs.effectiveSettings()
            // The first poll comes after 1 s, and each later one 60 s after the previous one
            // finishes.
            worker.scheduleWithFixedDelay({ pollSettings() }, 1, 60, TimeUnit.SECONDS)
            UploadWorker.ensurePeriodic(this)
            scheduleUploadTick()
        }
        apply()
        return START_STICKY
    }

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun pollSettings() {
        try {
            // Remote settings are fetched only when no local override is set, while status is
            // pushed on every poll.
            if (!prefs.overrideEnabled) DeviceSync.pollSettings(this, prefs)
            DeviceSync.pushStatus(this, prefs)
        } catch (e: Exception) {
            // The exception is caught, so the repeating task keeps being scheduled after a failed
            // poll.
            prefs.lastError = "poll: ${e.javaClass.simpleName} ${e.message}"
        }
        // Posted to the main thread, where fused and sensor state is changed, and skipped if
        // tracking stopped meanwhile.
        main.post { if (running) apply() }
    }

    /** Single reconciler: make sensors + fused match [settings]. */
    private fun apply() {
        // Read before the reload so a change is seen: 300 to 600 reschedules the tick, while 300
        // to 300 leaves it running.
        val interval = settings.uploadIntervalSec
        settings = prefs.effectiveSettings()
        val active = settings.tracing && !prefs.paused && hasFineLocation()
        if (active) startUpdates(LocationPlan.from(settings)) else stopUpdates()
        // The barometer also needs the height setting; the step counter follows the active state
        // alone.
        setSensors(active && settings.height, active)
        // Only a new interval restarts the tick; a minute poll that keeps it must not push it back.
        if (uploadTick == null || settings.uploadIntervalSec != interval) scheduleUploadTick()
        notifyNow()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates(newPlan: LocationPlan) {
        // Plans are compared with ==, so the minute poll does not restart unchanged location
        // updates.
        if (updating && newPlan == plan) return
        if (updating) fused.removeLocationUpdates(callback)
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, newPlan.intervalMs)
            .setMinUpdateIntervalMillis(newPlan.minIntervalMs)
            .setMaxUpdateDelayMillis(newPlan.maxDelayMs)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Results are delivered on the main looper, so onFix runs on the same thread as
            // apply().
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
            updating = true
            plan = newPlan
        } catch (e: SecurityException) {
            prefs.lastError = "location permission missing"
            // Left false so the next apply() tries the request again.
            updating = false
        }
    }

    private fun stopUpdates() {
        if (updating) fused.removeLocationUpdates(callback)
        updating = false
        plan = null
    }

    private fun setSensors(wantBaro: Boolean, wantSteps: Boolean) {
        if (wantBaro && !baroListening) {
            sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
                baro.reset()
                // The last argument allows events to be batched for up to 30 s (microseconds). The
                // flag takes the registration result, so a failed registration is retried on the
                // next apply().
                baroListening = sensors.registerListener(pressure, it, SensorManager.SENSOR_DELAY_NORMAL, 30_000_000)
            }
        } else if (!wantBaro && baroListening) {
            sensors.unregisterListener(pressure)
            baroListening = false
        }
        // Checked on every call, so revoking the permission unregisters the listener at the next
        // apply().
        val hasActivityRecognition =
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
        if (wantSteps && hasActivityRecognition && !stepListening) {
            sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
                // The baseline and count are cleared at each registration, so the count restarts
                // when the sensor is re-enabled.
                stepBase = -1f
                steps = 0
                stepListening = sensors.registerListener(stepCounter, it, SensorManager.SENSOR_DELAY_NORMAL, 30_000_000)
            }
        } else if ((!wantSteps || !hasActivityRecognition) && stepListening) {
            sensors.unregisterListener(stepCounter)
            stepListening = false
        }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) onFix(loc)
        }
    }

    private val pressure = object : SensorEventListener {
        // For a pressure sensor, values[0] is the air pressure in hPa.
        override fun onSensorChanged(e: SensorEvent) { baro.update(e.values[0].toDouble()) }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private val stepCounter = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            if (stepBase < 0) stepBase = e.values[0]
            steps = (e.values[0] - stepBase).toInt()
        }

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    /** Hot path: drop here (pause/tracing) so nothing is stored, recorded, or uploaded. */
    private fun onFix(loc: Location) {
        // A dropped fix does not update lastFix, so no speed is derived across a pause.
        if (!settings.tracing || prefs.paused) return
        val prevLoc = lastFix
        lastFix = loc
        prefs.lastFixAt = System.currentTimeMillis()
        prefs.lastFixAccM = loc.accuracy
        // Fields the fix lacks become null; height is set only with the height setting, and steps
        // only while the step listener is registered.
        val sample = Sample(
            loc.time,
            loc.latitude,
            loc.longitude,
            loc.accuracy.toDouble(),
            if (loc.hasAltitude()) loc.altitude else null,
            if (settings.height) baro.current else null,
            if (loc.hasSpeed()) loc.speed.toDouble() else null,
            if (loc.hasBearing()) loc.bearing.toDouble() else null,
            if (stepListening) steps else null,
        )
        // Reported speed is m/s, so 5 m/s becomes 18 km/h. Without it, speed is derived from the
        // previous fix, kept or not; with neither it stays null.
        val speed = sample.speed?.times(3.6)
            ?: prevLoc?.let { StepPolicy.speedKmh(Sample(it.time, it.latitude, it.longitude, 0.0), sample) }
        val effective = StepPolicy.select(settings.step, speed)
        if (StepPolicy.shouldRecord(effective, lastKept, sample)) {
            lastKept = sample
            kept++
            worker.execute { db.insert(sample) }
            // Fix-driven notification updates are limited to one every 15 s.
            if (System.currentTimeMillis() - lastNotify > 15_000) notifyNow()
        }
    }

    /**
     * Removing the old runnable first keeps a single tick chain. The first upload comes one full
     * interval later, for example 300 s gives 300000 ms.
     */
    private fun scheduleUploadTick() {
        uploadTick?.let { main.removeCallbacks(it) }
        val r = object : Runnable {
            override fun run() {
                // Each run rereads the interval before posting itself again.
                UploadWorker.enqueueNow(this@TrackingService)
                main.postDelayed(this, settings.uploadIntervalSec * 1000L)
            }
        }
        uploadTick = r
        main.postDelayed(r, settings.uploadIntervalSec * 1000L)
    }

    private fun stopTracking() {
        // The wish to track is stored as false before teardown; running is cleared before
        // stopSelf.
        prefs.wantTracking = false
        stopUpdates()
        setSensors(false, false)
        uploadTick?.let { main.removeCallbacks(it) }
        UploadWorker.enqueueNow(this) // queue an immediate upload before stopping
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the teardown because the service can be destroyed without a STOP. After shutdown,
     * inserts already queued still run.
     */
    override fun onDestroy() {
        stopUpdates()
        setSensors(false, false)
        uploadTick?.let { main.removeCallbacks(it) }
        worker.shutdown()
        running = false
        super.onDestroy()
    }

    // ── notification ──

    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)!!
        val ch = NotificationChannel(CHANNEL, "Location tracing", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        mgr.createNotificationChannel(ch)
    }

    /**
     * Resets the 15 s throttle that onFix checks.
     */
    private fun notifyNow() {
        lastNotify = System.currentTimeMillis()
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, buildNotification())
    }

    /**
     * Each button uses its own request code; FLAG_UPDATE_CURRENT refreshes a matching
     * PendingIntent that already exists.
     */
    private fun buildNotification(): Notification {
        // Notification button that sends [act] back to this service.
        fun action(title: String, act: String, requestCode: Int): NotificationCompat.Action =
            NotificationCompat.Action.Builder(
                0, title,
                PendingIntent.getService(
                    this, requestCode, Intent(this, TrackingService::class.java).setAction(act),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            ).build()

        // Gives, for example, "Tracing · 12 recorded · ±8 m", with the accuracy of the last
        // accepted fix rounded to whole meters.
        val line = when {
            prefs.paused -> "Paused"
            !settings.tracing -> "Tracing is off in the settings"
            else -> "Tracing"
        } + " · $kept recorded" + (lastFix?.let { " · ±${Math.round(it.accuracy)} m" } ?: "")
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("AR Playground companion")
            .setContentText(line)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        // Actions: resume when paused, pause otherwise; stop always available.
        b.addAction(
            if (prefs.paused) action(
                "Resume", ACTION_RESUME, 2,
            ) else action("Pause", ACTION_PAUSE, 1),
        )
        b.addAction(action("Stop", ACTION_STOP, 3))
        return b.build()
    }
}
