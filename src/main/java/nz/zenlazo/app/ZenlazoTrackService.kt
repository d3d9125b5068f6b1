package nz.zenlazo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.math.sqrt

/**
 * Recording-time tracking: a foreground service that requests GPS fixes and
 * passes them to native code.
 *
 * Once the trip is standing still — no gyro turn for a while and essentially
 * no speed — the service stops requesting GPS and arms the hardware
 * significant-motion trigger. GPS resumes when that trigger fires, when the
 * gyroscope shows sustained rotation, or on a slow periodic check.
 */
class ZenlazoTrackService : Service(), SensorEventListener {

    /**
     * The main looper runs GPS callbacks, sensor events, the trigger, the check and setLive, so
     * paused, live, lastTurn and lastSpeed are only changed on that one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Time of the last gyro sample above the STILL threshold. */
    private var lastTurn = 0L
    private var paused = false

    /** Set through setLive; when false, GPS and gyro deliveries may be batched. */
    private var live = true

    /** Significant-motion trigger: fires once on overall motion, self-cancels,
        must be re-armed. */
    private val significantMotion = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            // Posted so resume runs on the handler's thread with the other state changes.
            handler.post { resume() }
        }
    }

    /** Slow fallback poll that resumes GPS while paused. Nothing showed motion, so, as at start,
        lastSpeed is 0 and the service may pause again without a speed-bearing fix. */
    private val check = Runnable {
        if (paused) {
            resume()
            lastSpeed = 0f
        }
    }

    /** Speed of the latest fix that reported one; Float.MAX_VALUE right after
        the trigger or gyro resumes, until such a fix arrives. */
    private var lastSpeed = 0f

    private val gps = object : LocationListener {
        override fun onLocationChanged(loc: Location) = deliver(listOf(loc))
        override fun onLocationChanged(locs: MutableList<Location>) = deliver(locs)

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If the process is killed, the system recreates the service with a null intent, and onCreate
     * starts tracking again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        instance = this
        running = true

        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Track recording", NotificationManager.IMPORTANCE_LOW)
        )
        val tap = PendingIntent.getActivity(
            this,
            0,
            Intent(this, ZenlazoActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val note = Notification.Builder(this, CHANNEL)
            .setContentTitle("Zenlazo")
            .setContentText("Recording a track")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(tap)
            .build()
        // From API 29 a location foreground service must pass its type here; older releases only
        // have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION, note)
        }

        // Counting from now means the service cannot pause within the first STILL_MS. lastSpeed
        // starts at 0, so with no speed-bearing fix it may pause once that time has passed.
        lastTurn = System.currentTimeMillis()
        applyGps()
        applySensors()
    }

    override fun onDestroy() {
        // Also drops a setLive or trigger task still queued, which would request GPS again.
        handler.removeCallbacksAndMessages(null)
        stopGps()
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.unregisterListener(this)
        sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let {
            sm.cancelTriggerSensor(significantMotion, it)
        }
        running = false
        instance = null
        super.onDestroy()
    }

    /** Fan one delivery (one fix, or one batch) into the native logger as
        column arrays. */
    private fun deliver(locs: List<Location>) {
        if (locs.isEmpty()) return
        // A fix without speed keeps the previous value. After a resume by motion, MAX_VALUE blocks
        // pausing until a fix reports a speed.
        lastSpeed = if (locs.last().hasSpeed()) locs.last().speed else lastSpeed
        val ptr = ZenlazoActivity.sharedPtr
        // The speed is recorded before this check, so pausing still works when there is no native
        // side.
        if (ptr == 0L) return // no native side to receive the fixes
        // The arrays are parallel: index i in each holds locs[i]. Optional fields that are absent
        // are sent as NaN.
        nativeOnTrackFixes(
            ptr,
            locs.map { it.latitude }.toDoubleArray(),
            locs.map { it.longitude }.toDoubleArray(),
            locs.map { it.accuracy }.toFloatArray(),
            locs.map { it.time }.toLongArray(),
            locs.map { if (it.hasAltitude()) it.altitude else Double.NaN }.toDoubleArray(),
            locs.map { if (it.hasVerticalAccuracy()) it.verticalAccuracyMeters else Float.NaN }.toFloatArray(),
            locs.map { if (it.hasSpeed()) it.speed else Float.NaN }.toFloatArray(),
            locs.map { if (it.hasBearing()) it.bearing else Float.NaN }.toFloatArray(),
        )
    }

    /** (Re)request GPS at 1 Hz with high accuracy; when not live, deliveries
        may be batched for up to BATCH_MS. Paused, GPS stays off. */
    private fun applyGps() {
        // Updates are removed first, so each call replaces the earlier request instead of adding
        // to it. While paused, GPS is left off.
        stopGps()
        if (paused) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val request = LocationRequest.Builder(1000L)
                    .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                    .setMaxUpdateDelayMillis(if (live) 0L else BATCH_MS)
                    .build()
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request, mainExecutor, gps)
            } else {
                // Before API 31 this request has no batching, so every fix is delivered at once
                // whatever live is.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gps, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            // Location permission missing: nothing to record.
        }
    }

    private fun stopGps() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(gps)
    }

    /** Listen to the gyroscope; when not live, its samples may be batched. */
    private fun applySensors() {
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        // This removes every sensor registered for this listener, so the new report latency
        // replaces the old one.
        sm.unregisterListener(this)
        // With no gyroscope, onSensorChanged never runs, so GPS is never paused.
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return
        sm.registerListener(
            this,
            gyro,
            200_000,
            if (live) 0 else 5_000_000, // max report latency when not live: 5 s
        )
    }

    /** The trip has settled: hand it to the sensors. */
    private fun pause() {
        if (paused) return
        paused = true
        applyGps()
        applySensors()
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let {
            // The trigger is one-shot, so it is re-armed on every pause.
            sm.requestTriggerSensor(significantMotion, it)
        }
        // This runs once per pause, 5 minutes after it. After it resumes GPS, the gyro can pause
        // again after another STILL_MS.
        handler.postDelayed(check, CHECK_MS)
    }

    private fun resume() {
        if (!paused) return
        paused = false
        // Restarts the STILL_MS wait. Otherwise a stale lastTurn would pause again on the next
        // quiet sample.
        lastTurn = System.currentTimeMillis()
        lastSpeed = Float.MAX_VALUE
        handler.removeCallbacks(check)
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        // Resuming by the gyro or the check leaves the trigger armed, so it is cancelled here.
        sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let { sm.cancelTriggerSensor(significantMotion, it) }
        applyGps()
        applySensors()
    }

    // Gyro only: the rotation rate decides whether the phone is turning.
    // Not paused, a long stretch without turning at low speed pauses GPS.
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // Magnitude of the angular rate in rad/s. For example, (0.1, 0.05, 0.05) gives about
        // 0.122, which is above STILL.
        val rate = sqrt(x * x + y * y + z * z)
        val turning = rate > STILL
        val now = System.currentTimeMillis()

        if (turning) lastTurn = now

        if (paused) {
            // Resume after three strong rotation samples within two seconds.
            if (rate > MOVE) {
                // The time used is delivery time, not event.timestamp. Samples from a batched
                // report arrive together and fall into the same 2 s window.
                if (now - moveStart > 2_000L) {
                    moveStart = now
                    moveSamples = 0
                }
                moveSamples++
                if (moveSamples >= 3) resume()
            }
        } else if (now - lastTurn > STILL_MS && lastSpeed < STOPPED) {
            pause()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // Movement tracking while paused: require sustained rotation across a
    // short window, so a single bump cannot resume GPS.
    private var moveStart = 0L
    private var moveSamples = 0

    companion object {
        private const val CHANNEL = "track"
        private const val NOTIFICATION = 2
        /** GPS delivery batching when not live: one wake collects up to 90 s
            of 1 Hz fixes. */
        private const val BATCH_MS = 90_000L
        /** Slow recovery poll while paused. */
        private const val CHECK_MS = 300_000L
        /** Angular rate (rad/s) above which the phone counts as turning. */
        private const val STILL = 0.12f
        /** Angular rate (rad/s) that counts toward resuming while paused. */
        private const val MOVE = 0.35f
        /** Settle only after this long without turning. */
        private const val STILL_MS = 45_000L
        /** Speed below which the trip may settle. */
        private const val STOPPED = 0.7f // m/s; ~2.5 km/h

        /** True while the service is running. */
        @Volatile
        var running = false
        private var instance: ZenlazoTrackService? = null

        /** Switch between live and batched GPS delivery. Applied on the
            service's main-looper handler; a no-op when the service isn't
            running. */
        fun setLive(live: Boolean) {
            // The value is not kept when the service is not running. A new service always starts
            // with live = true.
            val service = instance ?: return
            service.handler.post {
                service.live = live
                // Only GPS is re-requested here. The gyro keeps its report latency until the next
                // pause or resume registers it again.
                service.applyGps()
            }
        }

        init {
            // Runs when the companion is first used, before any nativeOnTrackFixes call.
            System.loadLibrary("zenlazo_android")
        }
    }

    private external fun nativeOnTrackFixes(
        ptr: Long,
        lats: DoubleArray,
        lons: DoubleArray,
        accs: FloatArray,
        times: LongArray,
        heights: DoubleArray,
        vaccs: FloatArray,
        speeds: FloatArray,
        bearings: FloatArray,
    )
}
