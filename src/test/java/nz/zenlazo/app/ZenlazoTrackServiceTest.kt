/*
 * Checks the service's lifecycle and its output. On create it goes to the foreground with an
 * ongoing notification that opens the activity, and asks for high-accuracy GPS fixes every second.
 * On destroy it drops that request. Each fix of a delivered batch becomes one line of the track
 * file.
 */
package nz.zenlazo.app

import android.Manifest
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationRequest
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZenlazoTrackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private fun gpsRequests() = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER)

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun recordsInTheForegroundUntilDestroyed() {
        ZenlazoTrackService.setLive(false) // no service yet: not kept
        val controller = Robolectric.buildService(ZenlazoTrackService::class.java).create()
        val note = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(
            listOf("Zenlazo", "Recording a track", Notification.FLAG_ONGOING_EVENT, ZenlazoActivity::class.java.name),
            listOf(
                note.extras.getString(Notification.EXTRA_TITLE),
                note.extras.getString(Notification.EXTRA_TEXT),
                note.flags and Notification.FLAG_ONGOING_EVENT,
                shadowOf(note.contentIntent).savedIntent.component?.className,
            ),
        )
        val request = gpsRequests().single()
        // The delay is 0 because the earlier setLive(false) was not kept, so a new service starts
        // live; running is true only while the service exists.
        assertEquals(
            listOf(1000L, LocationRequest.QUALITY_HIGH_ACCURACY.toLong(), 0L, true),
            listOf(request.intervalMillis, request.quality.toLong(), request.maxUpdateDelayMillis, ZenlazoTrackService.running),
        )
        controller.destroy()
        assertEquals(listOf<Any>(0, false), listOf(gpsRequests().size, ZenlazoTrackService.running))
    }

    @Test
    fun appendsEachFixOfABatchToTheTrackFile() {
        // The activity opens the track file in this test's files directory.
        ZenlazoActivity.sharedPtr = 0
        Robolectric.buildActivity(ZenlazoActivity::class.java).setup()
        Robolectric.buildService(ZenlazoTrackService::class.java).create()
        // One fix has every optional field set; the other carries only position, accuracy and
        // time.
        val full = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -36.8485; longitude = 174.7633; accuracy = 4f; time = 1_700_000_000_000
            altitude = 25.5; verticalAccuracyMeters = 3f; speed = 1.5f; bearing = 90f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val bare = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -36.85; longitude = 174.76; accuracy = 12f; time = 1_700_000_001_000
            elapsedRealtimeNanos = full.elapsedRealtimeNanos + 1_000_000_000
        }
        shadowOf(lm).simulateLocation(LocationManager.GPS_PROVIDER, full, bare)
        shadowOf(Looper.getMainLooper()).idle()
        val track = File(app.filesDir, "track.csv")
        // Each line holds time in ms, latitude, longitude, accuracy, altitude, vertical accuracy,
        // speed and bearing. Fields the fix lacks are written as NaN, and whole values such as
        // accuracy 4 are written without a decimal.
        val lines = listOf(
            "1700000000000,-36.8485,174.7633,4,25.5,3,1.5,90",
            "1700000001000,-36.85,174.76,12,NaN,NaN,NaN,NaN",
        )
        assertEquals(lines, track.readLines())

        // With the shared state cleared, a further fix is not written, and the file keeps exactly
        // the two lines.
        ZenlazoActivity.sharedPtr = 0
        // The reused fix is moved one second later on the elapsed clock before it is sent again.
        shadowOf(lm).simulateLocation(bare.apply { elapsedRealtimeNanos += 1_000_000_000 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lines, track.readLines())
    }
}
