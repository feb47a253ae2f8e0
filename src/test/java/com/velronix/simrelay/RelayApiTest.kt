/*
 * Checks RelayApi's requests and error reporting, and RelayReportDispatcher.flush, against a
 * FakeRelay. Each test reads back the recorded request lines, bearer headers and JSON bodies.
 * failAfter makes the server answer 503 from a chosen request onward.
 */
package com.velronix.simrelay

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import android.telephony.SubscriptionManager
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RelayApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = FakeRelay()
    private val api = RelayApi()

    /**
     * JUnit creates a new instance per test, so each test gets its own server and config aimed at
     * that server's URL.
     */
    init {
        RelayPrefs.saveConfig(
            app,
            mapOf("base_url" to relay.baseUrl, "bootstrap_token" to "boot", "device_uuid" to "dev-uuid", "carrier_name" to "Acme"),
        )
    }

    @After
    fun close() = relay.server.shutdown()

    @Test
    fun eachCallMakesItsRequest() {
        // register sends the session token as the bearer and returns the fake's device_token,
        // "dev-1".
        assertEquals("dev-1", api.register(app, "session"))
        val register = relay.requests.last()
        assertEquals("POST devices/register" to "Bearer session", register.line to register.bearer)
        assertEquals("boot", register.body.getString("bootstrap_token"))
        assertEquals("Acme", register.body.getString("carrier_name"))

        // Grants the permission and one active subscription (id 4, slot 1), so the heartbeat's
        // sims array carries that entry.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setCarrierName("B").buildSubscriptionInfo())
        )
        relay.heartbeat = JSONObject().put("message", "hi")
        assertEquals("hi", api.heartbeat(app, "dev-1").getString("message"))
        val heartbeat = relay.requests.last()
        assertEquals("Bearer dev-1", heartbeat.bearer)
        assertEquals("1.0.0", heartbeat.body.getString("app_version"))
        assertEquals("dev-uuid", heartbeat.body.getString("device_uuid"))
        assertEquals(4, heartbeat.body.getJSONArray("sims").getJSONObject(0).getInt("subscription_id"))

        relay.queued += JSONObject().put("id", 7).put("phone_number", "+1555").put("body", "hi")
        // The limit becomes a query parameter, and the single queued message is parsed into one
        // OutgoingMessage.
        assertEquals(listOf(RelayApi.OutgoingMessage(7, "+1555", "hi")), api.fetchPending(app, "dev-1", 5))
        assertEquals("GET messages/pending?limit=5", relay.requests.last().line)

        // The null error message is expected to be left out of the body entirely, while the given
        // error code is sent.
        api.reportMessage(app, "dev-1", 7, "failed", "ref", null, "send_failed")
        val report = relay.reports(7).single()
        assertEquals("failed", report.getString("status"))
        assertEquals("send_failed", report.getString("error_code"))
        assertFalse(report.has("error_message"))
    }

    @Test
    fun aNonSuccessAnswerThrowsWithStatusAndMessage() {
        // With failAfter = 0 the very first request already counts as 1 > 0 and gets 503. The
        // thrown message must carry both the status code and the server's "down".
        relay.failAfter = 0
        val error = assertThrows(IOException::class.java) { api.heartbeat(app, "dev-1") }
        assertTrue(error.message!!, error.message!!.contains("503") && error.message!!.contains("down"))
    }

    @Test
    fun flushPostsQueuedReportsAndKeepsTheRestOnFailure() {
        RelayPendingReports.enqueue(app, 1L, "sent", "ref-1")
        RelayPendingReports.enqueue(app, 2L, "failed", "ref-2", "Radio is off", "airplane_mode")
        // With failAfter = 1 the first report post succeeds and the second gets 503. flush throws,
        // but report 1 is gone from the queue and counted as sent, while report 2 stays queued.
        relay.failAfter = 1
        assertThrows(IOException::class.java) { RelayReportDispatcher.flush(app, api, "dev-1") }
        assertEquals("sent", relay.reports(1).single().getString("status"))
        assertEquals(listOf(2L), RelayPendingReports.snapshot(app).map { it.messageId })
        assertEquals(1, RelayPrefs.getSentCount(app))

        relay.failAfter = Int.MAX_VALUE
        // The retry posts the one remaining report and returns 1. reports(2).last() is used
        // because the failed attempt was recorded too.
        assertEquals(1, RelayReportDispatcher.flush(app, api, "dev-1"))
        assertEquals("Radio is off", relay.reports(2).last().getString("error_message"))
        assertEquals(0, RelayPendingReports.count(app))
        assertEquals("failed_2", RelayPrefs.getLastStatus(app))
        assertEquals(1, RelayPrefs.getFailedCount(app))
    }
}
