/*
 * Runs whole relay cycles through RelayHost's channel calls against a FakeRelay. Checks cover the
 * requests, the SMS captured by Robolectric's SmsManager shadows, the status map, and the backoff
 * and failure bookkeeping in RelayPrefs. Results are waited for rather than returned, so
 * eventually polls conditions instead of asserting right away. close shuts the host before the
 * server.
 */
package com.velronix.simrelay

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The relay run through startRelay, against a server the test plays. */
@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val relay = FakeRelay()
    private val host = RelayHost()
    private val app = host.app

    @After
    fun close() {
        host.close()
        relay.server.shutdown()
    }

    /**
     * Polls every 20 ms with host.settle between checks, for up to 10 s; on timeout the failure
     * message carries the relay log.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not reached: ${RelayPrefs.getLogs(app)}" }
            Thread.sleep(20)
            host.settle()
        }
    }

    /**
     * Every config carries the base URL and both tokens. Map plus replaces keys on the right, so
     * configure("session_token" to "") blanks the session.
     */
    private fun configure(vararg values: Pair<String, Any>) = host.call(
        "saveConfig",
        mapOf("base_url" to relay.baseUrl, "session_token" to "session", "bootstrap_token" to "boot") + values,
    )

    /**
     * Reads the extras of the intent saved inside a PendingIntent's shadow.
     */
    private fun extras(intent: android.app.PendingIntent?) = shadowOf(intent).savedIntent.extras!!

    @Test
    fun startRelaySendsQueuedMessagesFromTheChosenSimAndReportsThem() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        host.sims(listOf("11:0:Acme:+1", "12:1:Globex:+2"))
        relay.queued += JSONObject().put("id", 1).put("phone_number", "+1555").put("body", "short")
        // 200 characters are expected to go out as a two-part message.
        relay.queued += JSONObject().put("id", 2).put("phone_number", "+1666").put("body", "x".repeat(200))
        // The empty number is expected to be reported as "failed" rather than sent.
        relay.queued += JSONObject().put("id", 3).put("phone_number", "").put("body", "no number")
        relay.heartbeat = JSONObject().put("message", "Update available")
            .put("app_update", JSONObject().put("needs_update", true).put("latest_version", "1.2.0"))
        // Manual mode picks subscription 12, so only SmsManager 12 should send.
        configure("sim_mode" to "manual", "selected_subscription_id" to 12, "selected_sim_slot" to 0)

        host.call("startRelay")
        eventually { RelayPrefs.getLastSuccessAt(app).isNotEmpty() && RelayPrefs.getCurrentPhase(app) == "idle" }
        // No report posts appear yet: the sends await callbacks, and the failure for #3 stays
        // queued as the one pending report.
        assertEquals(
            listOf("POST devices/register", "POST devices/heartbeat", "GET messages/pending?limit=10"),
            relay.requests.map { it.line },
        )
        assertEquals("Bearer session", relay.requests[0].bearer)
        assertEquals("Bearer dev-1", relay.requests[1].bearer)

        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(12))
        val single = sms.lastSentTextMessageParams
        assertEquals("+1555" to "short", single.destinationAddress to single.text)
        assertEquals(1L, extras(single.sentIntent).getLong(SmsStatusReceiver.EXTRA_MESSAGE_ID))
        assertEquals(SmsStatusReceiver.ACTION_SMS_DELIVERED, shadowOf(single.deliveryIntent).savedIntent.action)
        val multi = sms.lastSentMultipartTextMessageParams
        assertEquals(2, multi.parts.size)
        assertEquals(listOf(0, 1), multi.sentIntents.map { extras(it).getInt(SmsStatusReceiver.EXTRA_PART_INDEX) })
        assertEquals(2, extras(multi.sentIntents[1]).getInt(SmsStatusReceiver.EXTRA_TOTAL_PARTS))
        // The multipart send is asserted to carry no delivery intent on its first part.
        assertNull(multi.deliveryIntents[0])
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).lastSentTextMessageParams)

        @Suppress("UNCHECKED_CAST")
        val status = host.call("getStatus") as Map<String, Any?>
        assertEquals("dev-1", status["token"])
        assertEquals("idle", status["current_phase"])
        assertEquals("SIM 2 \u2014 Globex (No Number)", status["current_sim_label"])
        assertEquals("dispatched_2", status["last_status"])
        // After a successful cycle the backoff is 5000 ms.
        assertEquals(5000L, status["current_backoff_ms"])
        assertTrue((status["last_heartbeat_at"] as String).isNotEmpty())
        assertEquals("1.2.0", (status["app_update"] as Map<*, *>)["latest_version"])
        assertEquals("Update available", (status["app_update"] as Map<*, *>)["message"])
        assertEquals(2 to 1, status["pending_dispatches"] to status["pending_reports"])

        // Reports the radio result as sent; the flush that follows posts all three reports, each
        // exactly once.
        host.radio("sent", Activity.RESULT_OK)
        eventually { RelayPrefs.getSentCount(app) == 2 }
        assertEquals(
            listOf("sent", "sent", "failed"),
            listOf(1L, 2L, 3L).map { relay.reports(it).single().getString("status") },
        )
    }

    @Test
    fun failuresDoubleTheBackoffUpToTheMaxAndSuccessResetsIt() {
        // failAfter = 0 makes every request fail, and the backoff cap is 20000 ms.
        configure("max_backoff_ms" to 20000)
        relay.failAfter = 0
        host.call("startRelay")
        // Each failure doubles the backoff from 5000: streak 1 gives 10000, streak 2 gives 20000,
        // and streak 3 stays at the 20000 cap instead of 40000.
        for ((streak, backoff) in listOf(1 to 10000L, 2 to 20000L, 3 to 20000L)) {
            if (streak > 1) host.call("startRelay")
            eventually {
                RelayPrefs.getSyncFailStreak(app) == streak && RelayPrefs.getBackoffMs(app) == backoff &&
                    RelayPrefs.getCurrentPhase(app) == "backoff"
            }
        }
        assertEquals("sync_failed", RelayPrefs.getLastAttentionReason(app))
        assertTrue(RelayPrefs.getLastError(app).contains("503"))

        relay.failAfter = Int.MAX_VALUE
        // One successful cycle resets the streak to 0, the backoff to 5000 and the attention
        // reason to empty.
        host.call("startRelay")
        eventually { RelayPrefs.getCurrentPhase(app) == "idle" }
        assertEquals(0, RelayPrefs.getSyncFailStreak(app))
        assertEquals(5000L, RelayPrefs.getBackoffMs(app))
        assertEquals("", RelayPrefs.getLastAttentionReason(app))
    }

    @Test
    fun noNetworkOrMissingTokensFailTheCycleWithoutCallingTheServer() {
        configure("session_token" to "")
        host.call("startRelay")
        eventually { RelayPrefs.getLastAttentionReason(app) == "missing_tokens" }

        // A null active network is expected to record the network type as "offline".
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host.call("startRelay")
        eventually { RelayPrefs.getLastAttentionReason(app) == "no_network" }
        assertEquals("offline", RelayPrefs.getLastNetworkType(app))
        // Both cycles count as failures, and neither reached the server.
        assertEquals(2, RelayPrefs.getSyncFailStreak(app))
        assertEquals(emptyList<Any>(), relay.requests)
    }
}
