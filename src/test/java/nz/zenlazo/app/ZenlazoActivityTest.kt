/*
 * Runs the activity under Robolectric. It checks that the activity opens the native track state
 * and starts ZenlazoTrackService when fine location is held, and that it asks for permissions and
 * waits when it is not. It also checks that leaving the screen switches the service's GPS request
 * to batched delivery.
 */
package nz.zenlazo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenlazoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun withLocationItOpensTheTrackAndStartsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Reset so that onCreate opens the track state afresh rather than reusing one left by an
        // earlier test in the same process.
        ZenlazoActivity.sharedPtr = 0
        Robolectric.buildActivity(ZenlazoActivity::class.java).setup()
        assertNotEquals(0L, ZenlazoActivity.sharedPtr)
        assertEquals(ZenlazoTrackService::class.java.name, startedService())
    }

    @Test
    fun withoutLocationItAsksAndStartsTheServiceOnceGranted() {
        val activity = Robolectric.buildActivity(ZenlazoActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList(),
        )
        // Nothing starts while the request is pending; the service starts only from the permission
        // callback.
        assertNull(startedService())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(ZenlazoTrackService::class.java.name, startedService())
    }

    @Test
    fun behindTheAppFixesAreBatched() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(ZenlazoActivity::class.java).setup()
        Robolectric.buildService(ZenlazoTrackService::class.java).create()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Idles the main looper so that the service's new request is in place; single() fails if
        // the old request was added to rather than replaced.
        fun delay(): Long {
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).single().maxUpdateDelayMillis
        }
        activity.pause()
        // Behind the app, fixes may wait up to 90 s to be delivered together; on screen the delay
        // is 0, so each fix comes at once.
        assertEquals(90_000L, delay())
        activity.resume()
        assertEquals(0L, delay())
    }
}
