/*
 * Drives the app end to end. It grants location, sets up the activity and builds the service from
 * the exact intent the activity sent. It then replays the file's fixes one simulated second apart,
 * and finally prints the foreground notification and every line of the track file.
 */
package nz.zenlazo.app

import android.Manifest
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app as its user does, with Robolectric as the host, and feeds it the GPS fixes of a
 * CSV file (latitude,longitude[,speed] a line): `mvn -q test -Dtest=ZenlazoStart [-Dfixes=FILE]`.
 * Not a test: it asserts nothing, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ZenlazoStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.buildActivity(ZenlazoActivity::class.java).setup()
        val asked = shadowOf(app).nextStartedService
        // startCommand runs onStartCommand with that intent, as the system would after
        // startForegroundService; create alone does not.
        val service = Robolectric.buildService(ZenlazoTrackService::class.java, asked).create().startCommand(0, 1).get()

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val start = System.currentTimeMillis()
        // The file is read relative to the working directory and blank lines are skipped. A line
        // with fewer than two columns, or one that does not parse, ends the run with an exception.
        File(System.getProperty("fixes", "fixes.csv")).readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            val cols = line.split(',').map { it.trim() }
            // The GPS gives a fix a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = cols[0].toDouble()
                longitude = cols[1].toDouble()
                cols.getOrNull(2)?.let { speed = it.toFloat() }
                // Fix times step by 1000 ms from the start, so the third non-blank line carries
                // start + 2000.
                time = start + i * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // Runs whatever the last fix posted before the notification and the file are read.
        shadowOf(Looper.getMainLooper()).idle()

        val note = shadowOf(service).lastForegroundNotification.extras
        println("${note.getString(Notification.EXTRA_TITLE)}: ${note.getString(Notification.EXTRA_TEXT)}")
        File(app.filesDir, "track.csv").forEachLine { println(it) }
    }
}
