/*
 * Checks how ZenlazoInstallReceiver handles package installer results. Success and failure are
 * logged under the tag zenlazo, and a pending user action launches the confirmation intent the
 * installer supplied.
 */
package nz.zenlazo.app

import android.content.Intent
import android.os.Looper
import android.content.pm.PackageInstaller
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZenlazoInstallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Sends the result as the installer does, through the manifest's registration. */
    private fun deliver(status: Int?, extras: Intent.() -> Unit = {}) {
        val intent = Intent(app, ZenlazoInstallReceiver::class.java).apply(extras)
        status?.let { intent.putExtra(PackageInstaller.EXTRA_STATUS, it) }
        app.sendBroadcast(intent)
        // Idling the main looper is what runs the receiver; without it, lastLog would still return
        // the previous entry.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastLog() = ShadowLog.getLogsForTag("zenlazo").last().let { it.type to it.msg }

    @Test
    fun logsSuccessAndFailures() {
        deliver(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Log.INFO to "update installed", lastLog())
        deliver(PackageInstaller.STATUS_FAILURE_STORAGE) {
            putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space")
        }
        assertEquals(Log.ERROR to "update install failed: ${PackageInstaller.STATUS_FAILURE_STORAGE} no space", lastLog())
        // With no status extra, the failure is logged as STATUS_FAILURE, and the missing message
        // leaves only the trailing space.
        deliver(null)
        assertEquals(Log.ERROR to "update install failed: ${PackageInstaller.STATUS_FAILURE} ", lastLog())
    }

    @Test
    fun pendingUserActionStartsTheConfirmationInANewTask() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // NEW_TASK is needed because the activity is started from the receiver's context rather
        // than from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
