/*
 * Handles the status broadcast from a PackageInstaller self-update session: success and failure
 * are only logged, while a pending user action launches the system confirmation activity carried
 * in the intent.
 */
package nz.zenlazo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the result of a PackageInstaller self-update session, success or
 * failure.
 */
class ZenlazoInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so the broadcast falls through to the
        // error branch.
        when (val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )) {
            PackageInstaller.STATUS_SUCCESS -> Log.i("zenlazo", "update installed")
            // The system asks for user confirmation: show its confirmation screen.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirm?.let {
                    // Starting an activity from a receiver's non-activity context requires
                    // NEW_TASK.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(it)
                }
            }
            else -> Log.e("zenlazo", "update install failed: $status " + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""))
        }
    }
}
