/*
 * Restarts the relay foreground service after a device boot or an app update, but only when stored
 * preferences say it should run. onReceive filters the broadcast action and maps it to a short
 * trigger label. It records that label and marks the service as not running. It then checks the
 * auto-start setting, the desired-running and stop-requested flags, and the two cached tokens, in
 * that order. Any failed check logs a reason and returns; only when all pass does it record a
 * start request and launch the service with the same trigger.
 */
package com.velronix.simrelay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }

        // The else branch is not reached after the filter above; for example,
        // ACTION_MY_PACKAGE_REPLACED yields "package_replaced".
        val trigger = when (action) {
            Intent.ACTION_BOOT_COMPLETED -> "boot_completed"
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> "locked_boot_completed"
            Intent.ACTION_MY_PACKAGE_REPLACED -> "package_replaced"
            "android.intent.action.QUICKBOOT_POWERON" -> "quickboot_poweron"
            else -> "system_restart"
        }
        // The stored label is later reported as last_boot_action in MainActivity's health info.
        RelayPrefs.setLastBootAction(context, trigger)
        // The relay did not outlive the restart, whatever the ended process left stored; a start
        // below sets this again.
        RelayPrefs.setServiceRunning(context, false)

        if (!RelayPrefs.shouldAutoStart(context)) {
            RelayPrefs.appendLog(context, "Auto-start skipped: disabled by user")
            return
        }

        // Both flags must agree: desired running must be true and no stop may be pending.
        if (!RelayPrefs.getDesiredRunning(context) || RelayPrefs.getStopRequested(context)) {
            RelayPrefs.appendLog(context, "Auto-start skipped: relay was not meant to stay running")
            return
        }

        val sessionToken = RelayPrefs.getSessionToken(context)
        val bootstrapToken = RelayPrefs.getBootstrapToken(context)
        if (sessionToken.isBlank() || bootstrapToken.isBlank()) {
            RelayPrefs.appendLog(context, "Auto-start skipped: session/bootstrap is missing after restart")
            return
        }

        RelayPrefs.markStartRequested(context, trigger)
        RelayPrefs.appendLog(context, "Auto-starting Relay after $trigger")
        ContextCompat.startForegroundService(
            context,
            RelayForegroundService.startIntent(context, trigger)
        )
    }
}
