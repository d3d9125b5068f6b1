/*
 * Opens the native track state once per process and keeps its handle in sharedPtr, where the track
 * service finds it. As soon as fine location is held, it starts ZenlazoTrackService as a
 * foreground service; until then it asks for location and notification permissions. Resume and
 * pause tell the service whether fixes should arrive at once or in batches.
 */
package nz.zenlazo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.File

/**
 * The launcher activity: opens the native track state and starts ZenlazoTrackService once
 * location is granted. Its screen is drawn by the native side.
 */
class ZenlazoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per process: the service hands every fix to this state.
        if (sharedPtr == 0L) sharedPtr = nativeOpenTrack(File(filesDir, "track.csv").path)
        // Only fine location gates tracking, so the service starts even if coarse location or
        // notifications were refused.
        if (locationGranted()) {
            startTracking()
        } else {
            // From Android 12 a fine-location request is ignored without the coarse one.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
                ),
                0,
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The grant results and request code are ignored and the permission is read again, so any
        // answer ends the same way: the service starts only if fine location is now held.
        if (locationGranted()) startTracking()
    }

    // Fixes come at once while the app is on screen, batched behind it.
    override fun onResume() {
        super.onResume()
        ZenlazoTrackService.setLive(true)
    }

    override fun onPause() {
        ZenlazoTrackService.setLive(false)
        super.onPause()
    }

    private fun locationGranted() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun startTracking() {
        startForegroundService(Intent(this, ZenlazoTrackService::class.java))
    }

    companion object {
        /** The native side's track state, 0 until it is opened. */
        @Volatile
        var sharedPtr = 0L

        /**
         * Runs when the companion is first touched, which is before onCreate can call
         * nativeOpenTrack.
         */
        init {
            System.loadLibrary("zenlazo_android")
        }

        /** Opens the track state that appends fixes to the file at path; 0 if it cannot. */
        @JvmStatic
        private external fun nativeOpenTrack(path: String): Long
    }
}
