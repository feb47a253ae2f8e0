/*
 * Drives MainActivity's channel through RelayHost.call as the Flutter UI would. Each test changes
 * state either with a channel call or by writing RelayPrefs and RelayPendingReports directly. It
 * then reads the result back through getConfig, getStatus or getHealthInfo, or through the
 * activities and services that Robolectric recorded. The permission test needs a set order: a
 * waiting requestPermissions call, then host.grant to answer the dialog.
 */
package com.velronix.simrelay

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The channel jobs, called as the Flutter UI calls them. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new instance for each test method, so each test builds its own activity and
     * host.
     */
    private val host = RelayHost()

    /**
     * Destroys any relay service the host created, so a started relay does not run on into the
     * next test.
     */
    @After
    fun close() = host.close()

    /**
     * Only for methods that reply with a map; a WAITING or NOT_IMPLEMENTED reply would throw
     * ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun map(method: String, arguments: Any? = null) = host.call(method, arguments) as Map<String, Any?>

    @Test
    fun saveConfigIsReadBackNormalised() {
        // Each value is malformed in its own way: blank or padded strings, an interval that is too
        // small, non-numeric numbers, mixed-case choices, the string "TRUE" and a null token.
        host.call(
            "saveConfig",
            mapOf(
                "base_url" to "  ", "bootstrap_token" to " boot ", "device_name" to "",
                "poll_interval_ms" to 1000, "max_backoff_ms" to "abc", "selected_sim_slot" to "x",
                "sim_mode" to " MANUAL ", "app_locale" to "ES", "auto_start" to "TRUE", "session_token" to null,
            )
        )
        val config = map("getConfig")
        // A blank base_url reads back as the default base URL, and the padded bootstrap token
        // comes back trimmed.
        assertEquals("https://sms.relay.example/api", config["base_url"])
        assertEquals("boot", config["bootstrap_token"])
        assertTrue((config["device_name"] as String).isNotBlank())
        // As traced here, 1000 ms reads back as 3000, and the non-numeric max_backoff_ms and
        // selected_sim_slot read back as 30000 and -1.
        assertEquals(3000L, config["poll_interval_ms"])
        assertEquals(30000L, config["max_backoff_ms"])
        assertEquals(-1, config["selected_sim_slot"])
        assertEquals("manual", config["sim_mode"])
        assertEquals("es", config["app_locale"])
        // Inside saveConfig the string "TRUE" counts as true, unlike the setAutoStart call in the
        // flags test.
        assertEquals(true, config["auto_start"])
        assertEquals("", config["session_token"])

        // Only the keys given are written: bootstrap_token keeps "boot" from the first save, and
        // the unknown mode "other" reads back as "auto".
        host.call("saveConfig", mapOf("sim_mode" to "other", "poll_interval_ms" to 20000, "max_backoff_ms" to 6000))
        val again = map("getConfig")
        assertEquals("auto", again["sim_mode"])
        assertEquals("max backoff is never below the poll interval", 20000L, again["max_backoff_ms"])
        assertEquals("boot", again["bootstrap_token"])
    }

    @Test
    fun getStatusHoldsPermissionsLogsCountsAndUpdate() {
        // Writes state directly, without a server, so getStatus has one queued report and one log
        // entry to count.
        RelayPendingReports.enqueue(host.app, 5L, "sent")
        RelayPrefs.appendLog(host.app, "hello")
        val status = map("getStatus")
        assertEquals(false, (status["permissions"] as Map<*, *>)["send_sms"])
        // Each log entry carries a prefix that ends in "• ", so only the suffix is compared.
        assertTrue((status["logs"] as List<*>).single().toString().endsWith("• hello"))
        assertEquals(1, status["pending_reports"])
        assertEquals(0, status["pending_dispatches"])
        assertEquals(false, (status["app_update"] as Map<*, *>)["needs_update"])
        assertEquals("idle", status["current_phase"])
    }

    @Test
    fun getSimsListsActiveSimsOnlyWithPhoneStatePermission() {
        // The spec "7:0::" gives an empty carrier and number; without READ_PHONE_STATE, getSims
        // answers an empty list.
        host.sims(listOf("7:0::", "8:1:Acme:+1555"))
        assertEquals(emptyList<Any>(), host.call("getSims"))

        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        val sims = host.call("getSims") as List<*>
        // An empty carrier shows as "Unknown" and the label counts slots from 1, so slot 0 becomes
        // "SIM 1" and slot 1 becomes "SIM 2".
        assertEquals(
            mapOf(
                "subscriptionId" to 7, "slotIndex" to 0, "carrierName" to "Unknown",
                "phoneNumber" to "", "label" to "SIM 1 \u2014 Unknown (No Number)",
            ),
            sims[0],
        )
        assertEquals("SIM 2 \u2014 Acme (No Number)", (sims[1] as Map<*, *>)["label"])
    }

    @Test
    fun requestPermissionsAnswersAfterTheUser() {
        // With permissions missing, the reply stays WAITING until the dialog is answered. grant
        // then returns that late reply, marking each of the four permissions as granted or not.
        assertSame(RelayHost.WAITING, host.call("requestPermissions"))
        val replies = host.grant(listOf("SEND_SMS", "READ_PHONE_STATE"))
        assertEquals(
            mapOf(
                "send_sms" to true, "read_phone_state" to true,
                "read_phone_numbers" to false, "post_notifications" to false,
            ),
            replies.single(),
        )

        // Once all four permissions are held, requestPermissions opens no dialog and replies at
        // once with the map.
        shadowOf(host.app).grantPermissions(
            android.Manifest.permission.READ_PHONE_NUMBERS,
            android.Manifest.permission.POST_NOTIFICATIONS,
        )
        assertEquals("all granted: answered at once", true, map("requestPermissions")["post_notifications"])
    }

    @Test
    fun stopRelayStopsTheServiceAndKeepsItOffAtBoot() {
        // auto_start is on, yet after stopRelay sets stop_requested the boot broadcast starts no
        // service.
        host.call("setAutoStart", mapOf("value" to true))
        host.call("startRelay")
        assertEquals(true, map("getStatus")["service_running"])
        host.call("stopRelay")
        val status = map("getStatus")
        assertEquals("stopped", status["current_phase"])
        assertEquals(false, status["service_running"])
        assertEquals(true, status["stop_requested"])
        assertTrue((status["logs"] as List<*>).any { it.toString().endsWith("Relay stopped (manual_stop)") })

        host.boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(host.app).peekNextStartedService())
        assertEquals("stopped", map("getStatus")["current_phase"])
    }

    @Test
    fun clearTokensStopTheRelayAndLog() {
        // clearSessionToken clears only the session token; clearToken also clears the device token
        // and records a stop with the reason token_cleared, while the bootstrap token is kept.
        host.call("saveConfig", mapOf("session_token" to "s", "bootstrap_token" to "b"))
        RelayPrefs.setToken(host.app, "device")
        host.call("clearSessionToken")
        assertEquals("", map("getStatus")["session_token"])
        assertEquals("device", map("getStatus")["token"])

        host.call("clearToken")
        val status = map("getStatus")
        assertEquals("", status["token"])
        assertEquals(true, status["stop_requested"])
        assertEquals("token_cleared", status["last_start_reason"])
        // The check on first() shows that the newest log entry comes first.
        assertTrue((status["logs"] as List<*>).first().toString().endsWith("Cached tokens cleared by user"))
        assertEquals("b", map("getConfig")["bootstrap_token"])
    }

    @Test
    fun clearLogsLeavesOneEntry() {
        RelayPrefs.appendLog(host.app, "one")
        RelayPrefs.appendLog(host.app, "two")
        // Clearing the logs leaves only the entry that records the clearing.
        host.call("clearLogs")
        val logs = map("getStatus")["logs"] as List<*>
        assertTrue(logs.single().toString().endsWith("• Logs cleared by user"))
    }

    @Test
    fun onboardingAndAutoStartFlagsOnlyTakeBooleanTrue() {
        host.call("setOnboardingCompleted", mapOf("value" to true))
        host.call("setAutoStart", mapOf("value" to true))
        assertEquals(true, map("getStatus")["onboarding_completed"])
        assertEquals(true, map("getConfig")["auto_start"])

        // A string "true" inside the map, and a bare string argument, both read as false and turn
        // the earlier true back off.
        host.call("setOnboardingCompleted", mapOf("value" to "true"))
        host.call("setAutoStart", "true")
        assertEquals(false, map("getStatus")["onboarding_completed"])
        assertEquals(false, map("getConfig")["auto_start"])
    }

    @Test
    fun getHealthInfoReportsDeviceAndRelayState() {
        // Two SIMs are counted because READ_PHONE_STATE is granted; one increment gives a streak
        // of 1, and one enqueue gives one pending report.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        host.sims(listOf("3:0:A:1", "4:1:B:2"))
        RelayPrefs.incrementSyncFailStreak(host.app)
        RelayPendingReports.enqueue(host.app, 9L, "failed")
        val health = map("getHealthInfo")
        assertEquals(2, health["sim_count"])
        assertEquals(false, health["service_running"])
        assertEquals(1, health["sync_fail_streak"])
        assertEquals(1, health["pending_reports"])
        assertTrue(health.keys.containsAll(listOf("battery_level", "notifications_enabled", "pending_dispatches")))
    }

    @Test
    fun clearAppUpdateStateRestoresDefaults() {
        // "required" set to "yes" reads as needs_update true, and the padded message comes back
        // trimmed; clearing restores false and an empty latest_version.
        RelayPrefs.setAppUpdateInfo(host.app, mapOf("required" to "yes", "latest_version" to "2.0"), " soon ")
        val update = map("getStatus")["app_update"] as Map<*, *>
        assertEquals(true, update["needs_update"])
        assertEquals("soon", update["message"])
        host.call("clearAppUpdateState")
        val cleared = map("getStatus")["app_update"] as Map<*, *>
        assertEquals(false, cleared["required"])
        assertEquals("", cleared["latest_version"])
    }

    @Test
    fun systemScreensOpenWithAppSettingsAsFallback() {
        // Blank URLs are trimmed to nothing and start no activity, while a padded URL is opened
        // trimmed.
        val activity = shadowOf(host.activity)
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${host.app.packageName}"))
        host.call("openNotificationSettings")
        assertEquals(host.app.packageName, activity.nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        host.call("openExternalUrl", mapOf("url" to " https://example.org/x "))
        assertEquals(Uri.parse("https://example.org/x"), activity.nextStartedActivity.data)
        host.call("openExternalUrl", mapOf("url" to " "))
        assertNull(activity.peekNextStartedActivity())

        // Only app settings can be opened now: the battery screen falls back to it.
        shadowOf(host.app).checkActivities(true)
        // checkActivities(true) lets only resolvable intents start. Since only the app details
        // screen resolves, openBatterySettings falls back to it.
        shadowOf(host.app.packageManager).addResolveInfoForIntent(
            appSettings,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } },
        )
        host.call("openBatterySettings")
        assertEquals(appSettings.action, activity.nextStartedActivity.action)
        host.call("openAppSettings")
        assertEquals(appSettings.data, activity.nextStartedActivity.data)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method name the channel does not handle gets notImplemented.
        assertSame(RelayHost.NOT_IMPLEMENTED, host.call("launchRockets"))
    }
}
