/*
 * Exercises the service's rules for pausing GPS while the device is still and resuming it on
 * movement. The tests drive gyroscope samples, fixes, the significant-motion trigger and the clock
 * by hand, then read whether a GPS request is registered.
 */
package nz.zenlazo.app

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The still/move rules, on Robolectric's paused clock: the service is instrumented, so its
 *  native calls do nothing here. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["nz.zenlazo.app"])
class ZenlazoTrackServiceStillTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private lateinit var service: ZenlazoTrackService

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(sm).addSensor(gyro)
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        service = Robolectric.buildService(ZenlazoTrackService::class.java).create().get()
    }

    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each sample is a rotation rate on the x axis only; in these tests 0 and 0.1 count as still,
     * while 0.2 and 0.5 count as movement.
     */
    private fun turn(rate: Float) = shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(rate, 0f, 0f)).setTimestamp(1).build()
    )
    private fun fix(speed: Float?) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speed?.let { this.speed = it }
        })
        // Each fix also moves the clock on by a second, and that second counts toward the
        // stillness intervals below.
        after(1_000)
    }
    private fun gpsOn() = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty()
    /** Robolectric's sensors never fire a trigger: this fires the service's one as the hardware would. */
    private fun trigger() = ReflectionHelpers.getField<TriggerEventListener>(service, "significantMotion")
        .onTrigger(ReflectionHelpers.callConstructor(TriggerEvent::class.java, ReflectionHelpers.ClassParameter.from(Int::class.java, 1)))

    @Test
    fun pausesAfterStillnessOnlyBelowWalkingSpeed() {
        fix(0.7f)
        after(46_000)
        turn(0f)
        fix(null) // keeps 0.7
        turn(0f)
        // 0.7 m/s, the last speed reported, keeps GPS on despite 46 s of stillness.
        assertEquals(true, gpsOn())
        turn(0.2f)
        fix(0.5f)
        after(44_000)
        turn(0.1f)
        // 45 s after the 0.2 rotation GPS is still on; one second later the next still sample
        // pauses it, because 0.5 m/s is below walking speed.
        assertEquals(true, gpsOn())
        after(1_000)
        turn(0.1f)
        assertEquals(false, gpsOn())
    }

    @Test
    fun resumesOnSustainedRotationTheTriggerOrTheCheck() {
        after(46_000)
        turn(0f)
        turn(0.5f)
        after(2_100)
        turn(0.5f)
        after(2_100)
        turn(0.5f)
        turn(0.5f)
        // Four samples at 0.5 spread over 4.2 s are not enough to resume; the fifth one resumes
        // GPS.
        assertEquals(false, gpsOn())
        turn(0.5f)
        assertEquals(true, gpsOn())

        // Right after a resume only a fix with a speed lets it pause again.
        after(46_000)
        turn(0f)
        fix(null)
        turn(0f)
        assertEquals(true, gpsOn())
        fix(0f)
        turn(0f)
        assertEquals(false, gpsOn())
        trigger()
        // after(0) idles the main looper so that the work the trigger set off runs before the
        // check.
        after(0)
        assertEquals(true, gpsOn())

        after(46_000)
        fix(0f)
        turn(0f)
        assertEquals(false, gpsOn())
        after(300_000)
        // 300 s after the pause, the periodic check resumes GPS with no movement at all.
        assertEquals(true, gpsOn())
        // Still and with no fix, the check's resume may pause again.
        after(46_000)
        turn(0f)
        assertEquals(false, gpsOn())
    }
}
