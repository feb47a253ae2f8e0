/*
 * Hosts the Flutter UI and answers its calls on one method channel. Each method name maps to reads
 * and writes of RelayPrefs, SIM and device queries, service start and stop intents, or a system
 * settings screen. Most handlers reply at once with null or a map. requestPermissions may instead
 * hold its Result until the system permission dialog returns, and the launcher callback then
 * replies with a fresh permission map. Stops go through requestRelayStop, which records the
 * request in preferences before asking the service to stop, and unknown method names get
 * notImplemented.
 */
package com.velronix.simrelay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {
    /**
     * Dart code must open its channel under this same name for its calls to reach the handler
     * below.
     */
    private val channelName = "sms_relay/channel"
    /**
     * Set just before the permission dialog is launched and cleared once the launcher callback has
     * answered it.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. The callback ignores the grant map it receives and re-reads each permission
     * through permissionStatusMap instead.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            pendingPermissionResult?.success(permissionStatusMap())
            pendingPermissionResult = null
        }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Runs before the handler is registered, so no channel call reaches RelayPrefs ahead of
        // it.
        RelayPrefs.ensureDefaults(this)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getStatus" -> result.success(
                        RelayPrefs.getStatusMap(
                            this,
                            permissionStatusMap(),
                        )
                    )

                    "getSims" -> result.success(
                        SubscriptionUtils.getActiveSims(this).map { sim ->
                            simToMap(sim)
                        }
                    )

                    "saveConfig" -> {
                        // A missing or non-map argument is passed on as an empty map.
                        RelayPrefs.saveConfig(this, call.arguments as? Map<String, Any?> ?: emptyMap())
                        result.success(null)
                    }

                    "startRelay" -> {
                        // The start reason is recorded first, and the service is then started with
                        // the same "manual_start" label.
                        RelayPrefs.markStartRequested(this, "manual_start")
                        ContextCompat.startForegroundService(
                            this,
                            RelayForegroundService.startIntent(this, "manual_start")
                        )
                        result.success(null)
                    }

                    "stopRelay" -> {
                        requestRelayStop("manual_stop")
                        result.success(null)
                    }

                    "clearToken" -> {
                        // Stop is requested first; then both token stores are cleared and the
                        // action is logged.
                        requestRelayStop("token_cleared")
                        RelayPrefs.clearToken(this)
                        RelayPrefs.clearSessionToken(this)
                        RelayPrefs.appendLog(this, "Cached tokens cleared by user")
                        result.success(null)
                    }

                    "clearSessionToken" -> {
                        requestRelayStop("session_cleared")
                        RelayPrefs.clearSessionToken(this)
                        RelayPrefs.appendLog(this, "Session token cleared by user")
                        result.success(null)
                    }

                    "clearLogs" -> {
                        // Logs are cleared first so that this entry begins the new log.
                        RelayPrefs.clearLogs(this)
                        RelayPrefs.appendLog(this, "Logs cleared by user")
                        result.success(null)
                    }

                    "setOnboardingCompleted" -> {
                        // Only a Boolean true under "value" sets the flag. A missing key, the
                        // string "true" or a non-map argument all store false.
                        RelayPrefs.setOnboardingCompleted(
                            this,
                            (call.arguments as? Map<String, Any?>)?.get("value") == true
                        )
                        result.success(null)
                    }

                    "setAutoStart" -> {
                        // Same rule as above: anything but Boolean true turns auto-start off, and
                        // BootReceiver reads this setting after a restart.
                        RelayPrefs.setAutoStart(
                            this,
                            (call.arguments as? Map<String, Any?>)?.get("value") == true
                        )
                        result.success(null)
                    }

                    "getHealthInfo" -> result.success(getHealthInfo())
                    "clearAppUpdateState" -> {
                        RelayPrefs.clearAppUpdateInfo(this)
                        result.success(null)
                    }
                    "getConfig" -> result.success(RelayPrefs.getConfigMap(this))

                    "requestPermissions" -> requestPermissions(result)
                    "openBatterySettings" -> {
                        openBatterySettings()
                        result.success(null)
                    }
                    "openAppSettings" -> {
                        openAppSettings()
                        result.success(null)
                    }
                    "openExternalUrl" -> {
                        // The url value is converted with toString, so a non-string argument is
                        // passed on as its text form.
                        openExternalUrl((call.arguments as? Map<String, Any?>)?.get("url")?.toString())
                        result.success(null)
                    }
                    "openNotificationSettings" -> {
                        openNotificationSettings()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Asks only for permissions not yet granted. When none are missing it answers right away;
     * otherwise the reply is deferred to the permissionLauncher callback.
     */
    private fun requestPermissions(result: MethodChannel.Result) {
        val required = requiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }

        if (required.isEmpty()) {
            result.success(permissionStatusMap())
            return
        }

        pendingPermissionResult = result
        permissionLauncher.launch(required.toTypedArray())
    }

    /**
     * Builds the request list by API level: READ_PHONE_NUMBERS is added from Android 8 (O) and
     * POST_NOTIFICATIONS from Android 13 (TIRAMISU). On Android 7 the list is just SEND_SMS and
     * READ_PHONE_STATE.
     */
    private fun requiredPermissions(): List<String> = buildList {
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add(Manifest.permission.READ_PHONE_NUMBERS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Permissions that do not exist on the running API level are reported as granted. For example,
     * on Android 12 post_notifications is true without a check, which matches what
     * requiredPermissions leaves out.
     */
    private fun permissionStatusMap(): Map<String, Boolean> = mapOf(
        "send_sms" to hasPermission(Manifest.permission.SEND_SMS),
        "read_phone_state" to hasPermission(Manifest.permission.READ_PHONE_STATE),
        "read_phone_numbers" to (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                hasPermission(Manifest.permission.READ_PHONE_NUMBERS)
            ),
        "post_notifications" to (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                hasPermission(Manifest.permission.POST_NOTIFICATIONS)
            ),
    )

    private fun hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(
        this,
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Flattens a SimCardInfo into map keys for the channel; values pass through as they are, nulls
     * included.
     */
    private fun simToMap(sim: SimCardInfo): Map<String, Any?> = mapOf(
        "subscriptionId" to sim.subscriptionId,
        "slotIndex" to sim.slotIndex,
        "carrierName" to sim.carrierName,
        "phoneNumber" to sim.phoneNumber,
        "label" to sim.label,
    )

    /**
     * Builds a snapshot for the UI from live system queries (network, battery, power,
     * notifications, SIM count) and from values stored in RelayPrefs and the two pending-work
     * stores. Nothing is cached, so each call repeats every query.
     */
    private fun getHealthInfo(): Map<String, Any?> {
        val (networkConnected, networkType) = SubscriptionUtils.getNetworkInfo(this)

        val powerManager = getSystemService(PowerManager::class.java)
        // A missing PowerManager yields false rather than null.
        val batteryOptimizationDisabled =
            powerManager?.isIgnoringBatteryOptimizations(packageName) == true
        val notificationsEnabled =
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        val onboardingCompleted = RelayPrefs.isOnboardingCompleted(this)
        val simCount = SubscriptionUtils.getActiveSims(this).size
        val serviceRunning = RelayPrefs.isServiceRunning(this)
        val currentPhase = RelayPrefs.getCurrentPhase(this)
        val currentSimLabel = RelayPrefs.getCurrentSimLabel(this)
        val syncFailStreak = RelayPrefs.getSyncFailStreak(this)
        return mapOf(
            "battery_level" to SubscriptionUtils.getBatteryLevel(this),
            "network_connected" to networkConnected,
            "network_type" to networkType,
            "battery_optimization_disabled" to batteryOptimizationDisabled,
            "notifications_enabled" to notificationsEnabled,
            "onboarding_completed" to onboardingCompleted,
            "sim_count" to simCount,
            "service_running" to serviceRunning,
            "current_phase" to currentPhase,
            "current_sim_label" to currentSimLabel,
            "sync_fail_streak" to syncFailStreak,
            "last_heartbeat_at" to RelayPrefs.getLastHeartbeatAt(this),
            "last_success_at" to RelayPrefs.getLastSuccessAt(this),
            "last_network_type" to RelayPrefs.getLastNetworkType(this),
            "last_attention_reason" to RelayPrefs.getLastAttentionReason(this),
            "last_online_at" to RelayPrefs.getLastOnlineAt(this),
            "desired_running" to RelayPrefs.getDesiredRunning(this),
            "stop_requested" to RelayPrefs.getStopRequested(this),
            "last_start_reason" to RelayPrefs.getLastStartReason(this),
            "last_boot_action" to RelayPrefs.getLastBootAction(this),
            "pending_reports" to RelayPendingReports.count(this),
            "pending_dispatches" to RelaySentTracker.count(this),
        )
    }

    /**
     * Records the stop request, then sends a stop intent through startService. If that throws, for
     * example when the platform refuses a service start from the background, it falls back to
     * stopService.
     */
    private fun requestRelayStop(reason: String) {
        RelayPrefs.markStopRequested(this, reason)
        // Read before any change, so it tells whether the service was marked running when the stop
        // began.
        val shouldStopService = RelayPrefs.isServiceRunning(this)
        // The phase shows stopping at once; for a service that was not running, the block below
        // moves it straight to stopped.
        RelayPrefs.setCurrentPhase(this, "stopping")
        runCatching {
            startService(
                RelayForegroundService.stopIntent(this).apply {
                    putExtra("reason", reason)
                }
            )
        }.onFailure {
            stopService(Intent(this, RelayForegroundService::class.java))
        }
        // A service that was not running will not record the stopped state itself.
        if (!shouldStopService) {
            RelayPrefs.setServiceRunning(this, false)
            RelayPrefs.setCurrentPhase(this, "stopped")
            RelayPrefs.clearCurrentSimRuntime(this)
        }
    }

    /**
     * Opens this app's system details screen; the other open helpers fall back to it when their
     * own screen cannot be launched.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun openBatterySettings() {
        // Asks directly for the battery-optimization exemption. A device with no handler for this
        // action lands on app settings instead.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (_: Exception) {
            openAppSettings()
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (_: Exception) {
            openAppSettings()
        }
    }

    private fun openExternalUrl(url: String?) {
        // Null or blank input is silently ignored after trimming, and the channel call still
        // replies with success.
        val normalized = url?.trim().orEmpty()
        if (normalized.isBlank()) return

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalized)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (_: Exception) {
            // A URL that no app can open sends the user to app settings instead of failing.
            openAppSettings()
        }
    }
}
