/*
 * Drives the boot and SMS-result receivers with real ordered broadcasts, then checks what they
 * left in RelayPrefs, RelaySentTracker, RelayPendingReports and the started-service queue. deliver
 * idles the main looper after each broadcast, so the receiver has finished before any assertion
 * runs. The boot tests cover one start and three distinct skip messages. The SMS tests cover
 * multipart completion, failure codes, delivery receipts and writes racing from a second thread.
 */
package com.velronix.simrelay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** BootReceiver and SmsStatusReceiver, reached through real broadcasts. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * resultCode goes in as the broadcast's initial code, which a receiver reads back as its
     * result code; the default RESULT_OK stands for a successful send or delivery.
     */
    private fun deliver(intent: Intent, resultCode: Int = Activity.RESULT_OK) {
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the first entry of getLogs, which these tests treat as the newest, and drops
     * everything up to the bullet.
     */
    private fun lastLog() = RelayPrefs.getLogs(app).first().substringAfter("• ")

    /**
     * Sets every condition the boot checks below look at: auto-start on, both tokens present and a
     * recorded manual start. Each skip case then breaks exactly one of them.
     */
    private fun readyToAutoStart() {
        RelayPrefs.saveConfig(app, mapOf("auto_start" to true, "session_token" to "s", "bootstrap_token" to "b"))
        RelayPrefs.markStartRequested(app, "manual_start")
    }

    @Test
    fun bootStartsTheRelayWhenItWasLeftRunning() {
        readyToAutoStart()
        // The expected reason is the action's last segment in lower case, here
        // "quickboot_poweron", and it is also stored as the last start reason.
        deliver(Intent("android.intent.action.QUICKBOOT_POWERON"))
        val start = shadowOf(app).nextStartedService
        // Only the action is compared; startIntent is called with an empty reason just to obtain
        // it.
        assertEquals(RelayForegroundService.startIntent(app, "").action, start.action)
        assertEquals("quickboot_poweron", start.getStringExtra("reason"))
        assertEquals("quickboot_poweron", RelayPrefs.getLastStartReason(app))
        assertEquals("Auto-starting Relay after quickboot_poweron", lastLog())
    }

    @Test
    fun bootSkipsAndSaysWhy() {
        readyToAutoStart()
        // Auto-start is off while the service is still flagged as running; the test expects the
        // boot handling to clear that flag.
        RelayPrefs.setAutoStart(app, false)
        RelayPrefs.setServiceRunning(app, true)
        // MY_PACKAGE_REPLACED is expected to be recorded as "package_replaced", not as the
        // action's full last segment.
        deliver(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("Auto-start skipped: disabled by user", lastLog())
        assertFalse(RelayPrefs.isServiceRunning(app))
        assertEquals("package_replaced", RelayPrefs.getLastBootAction(app))

        // readyToAutoStart re-arms before each case, so each skip comes only from the one setting
        // changed after it.
        readyToAutoStart()
        RelayPrefs.markStopRequested(app, "manual_stop")
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("Auto-start skipped: relay was not meant to stay running", lastLog())

        readyToAutoStart()
        RelayPrefs.clearSessionToken(app)
        deliver(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals("Auto-start skipped: session/bootstrap is missing after restart", lastLog())
        assertEquals("locked_boot_completed", RelayPrefs.getLastBootAction(app))
        // None of the three skipped boots may have started the service.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    /**
     * Builds the result intent as the radio would return it: message 42, ref-42 and SIM slot 1,
     * which the logs show as "SIM 2". The defaults, part 0 of 1, describe a single-part message.
     */
    private fun smsResult(action: String, part: Int = 0, totalParts: Int = 1) =
        Intent(app, SmsStatusReceiver::class.java)
            .setAction(action)
            .putExtra(SmsStatusReceiver.EXTRA_MESSAGE_ID, 42L)
            .putExtra(SmsStatusReceiver.EXTRA_PROVIDER_REF, "ref-42")
            .putExtra(SmsStatusReceiver.EXTRA_PHONE_NUMBER, "+1555")
            .putExtra(SmsStatusReceiver.EXTRA_SIM_SLOT, 1)
            .putExtra(SmsStatusReceiver.EXTRA_PART_INDEX, part)
            .putExtra(SmsStatusReceiver.EXTRA_TOTAL_PARTS, totalParts)

    @Test
    fun multipartIsReportedSentOnceAfterItsLastPartAndFlushed() {
        // A bootstrap token and a running service are set here, so the final part should start a
        // flush. The failed-part test sets neither and expects no start.
        RelayPrefs.saveConfig(app, mapOf("bootstrap_token" to "b"))
        RelayPrefs.setServiceRunning(app, true)
        RelaySentTracker.registerDispatch(app, "ref-42", 42L, "+1555", 1, 3)

        // Parts 0 and 1 of 3 only log a part callback; nothing is queued until every part has
        // reported.
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT, 0, 3))
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT, 1, 3))
        assertEquals(0, RelayPendingReports.count(app))
        assertEquals("SMS part callback received for #42 (+1555)", lastLog())
        assertNull(shadowOf(app).peekNextStartedService())

        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT, 2, 3))
        // The third part queues exactly one "sent" report and removes the dispatch from the
        // tracker.
        val report = RelayPendingReports.snapshot(app).single()
        assertEquals("sent" to "ref-42", report.status to report.providerRef)
        assertEquals(0, RelaySentTracker.count(app))
        assertEquals("Sent callback confirmed for #42 via SIM 2", lastLog())
        assertEquals("sms_sent_callback", shadowOf(app).nextStartedService.getStringExtra("reason"))
    }

    @Test
    fun failedPartIsReportedWithItsCodeAndNoFlushWithoutBootstrap() {
        RelaySentTracker.registerDispatch(app, "ref-42", 42L, "+1555", 1, 2)
        // RESULT_ERROR_RADIO_OFF is expected to become the message "Radio is off" with the code
        // "airplane_mode".
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT, 0, 2), SmsManager.RESULT_ERROR_RADIO_OFF)
        val report = RelayPendingReports.snapshot(app).single()
        assertEquals(listOf("failed", "Radio is off", "airplane_mode"), listOf(report.status, report.errorMessage, report.errorCode))
        assertEquals("Send callback failed for #42: Radio is off", lastLog())
        assertNull(shadowOf(app).peekNextStartedService())

        // The failed send is no longer tracked: a later OK part reports nothing.
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT, 1, 2))
        // Still one report: the OK for part 1 finds no tracked dispatch and adds nothing.
        assertEquals(1, RelayPendingReports.count(app))
    }

    @Test
    fun onlyAConfirmedDeliveryIsReported() {
        // A delivery broadcast with RESULT_CANCELED queues nothing and only logs that the receipt
        // was not confirmed.
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_DELIVERED), Activity.RESULT_CANCELED)
        assertEquals(0, RelayPendingReports.count(app))
        assertEquals("Delivery receipt not confirmed for #42", lastLog())

        // No dispatch was registered in this test, yet a confirmed receipt is still queued as
        // "delivered".
        deliver(smsResult(SmsStatusReceiver.ACTION_SMS_DELIVERED))
        assertEquals("delivered", RelayPendingReports.snapshot(app).single().status)
        // Compared by prefix because the log line goes on after the SIM label.
        assertTrue(lastLog().startsWith("Delivery receipt confirmed for #42 to +1555 via SIM 2"))
    }

    @Test
    fun callbacksLoseNothingTheServiceThreadWritesMeanwhile() {
        // Simulates the service thread: 30 two-part dispatches that never complete, plus 30
        // "failed" reports.
        val service = Thread {
            for (i in 1..30L) {
                RelaySentTracker.registerDispatch(app, "ref-$i", i, "+1555", 1, 2)
                RelayPendingReports.enqueue(app, i, "failed")
            }
        }
        service.start()
        // Each pass registers ref-42 as one part and completes it, which removes it and adds one
        // "sent" report. Together with the other thread that gives 30 tracked entries and 60
        // reports; a lost write would show as a lower count.
        repeat(30) {
            RelaySentTracker.registerDispatch(app, "ref-42", 42L, "+1555", 1, 1)
            deliver(smsResult(SmsStatusReceiver.ACTION_SMS_SENT))
        }
        service.join()
        assertEquals(30, RelaySentTracker.count(app))
        assertEquals(60, RelayPendingReports.count(app))
    }
}
