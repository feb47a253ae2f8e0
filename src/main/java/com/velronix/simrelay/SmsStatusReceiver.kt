/*
 * Receives the sent and delivery broadcasts for relayed SMS parts and turns them into status
 * reports. Intent extras identify the message. Sent results go through RelaySentTracker, so a
 * multipart message produces one report, while OK delivery results are reported directly. Each
 * report is queued in RelayPendingReports and logged, and the receiver then tries to start
 * RelayForegroundService with a reason string.
 */
package com.velronix.simrelay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

class SmsStatusReceiver : BroadcastReceiver() {
    /**
     * onReceive only acts on these action names and reads message data under these extra keys, so
     * the broadcasts sent to it must use the same strings.
     */
    companion object {
        const val ACTION_SMS_SENT = "com.velronix.simrelay.action.SMS_SENT_RESULT"
        const val ACTION_SMS_DELIVERED = "com.velronix.simrelay.action.SMS_DELIVERED_RESULT"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_PART_INDEX = "part_index"
        const val EXTRA_PROVIDER_REF = "provider_ref"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        const val EXTRA_SIM_SLOT = "sim_slot"
        const val EXTRA_TOTAL_PARTS = "total_parts"
    }

    /**
     * The send or delivery outcome is read from the receiver's resultCode in the handlers below,
     * not from the intent extras.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0L)
        val providerRef = intent.getStringExtra(EXTRA_PROVIDER_REF).orEmpty().trim()
        val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER).orEmpty().trim()
        val simSlot = intent.getIntExtra(EXTRA_SIM_SLOT, -1)
        val totalParts = intent.getIntExtra(EXTRA_TOTAL_PARTS, 1).coerceAtLeast(1)
        // A callback without a positive message id and a non-blank provider reference cannot be
        // matched, so it is dropped. Phone number, slot and part count fall back to defaults
        // instead.
        if (messageId <= 0L || providerRef.isBlank()) return

        // Any other action is ignored.
        when (action) {
            ACTION_SMS_SENT -> {
                handleSentCallback(context, messageId, providerRef, phoneNumber, simSlot, totalParts)
            }

            ACTION_SMS_DELIVERED -> {
                handleDeliveryCallback(context, messageId, providerRef, phoneNumber, simSlot)
            }
        }
    }

    private fun handleSentCallback(
        context: Context,
        messageId: Long,
        providerRef: String,
        phoneNumber: String,
        simSlot: Int,
        totalParts: Int,
    ) {
        // For RESULT_OK both error fields are null.
        val failure = sentFailureInfo(resultCode)
        val decision = RelaySentTracker.onSentCallback(
            context = context,
            providerRef = providerRef,
            resultCode = resultCode,
            errorMessage = failure.first,
            errorCode = failure.second,
        )
        // Null means the message has no final outcome yet, or an OK arrived for a message already
        // settled. Nothing is reported, and only OK results for multipart messages are logged.
        if (decision == null) {
            if (resultCode == Activity.RESULT_OK && totalParts > 1) {
                RelayPrefs.appendLog(
                    context,
                    "SMS part callback received for #$messageId (${phoneNumber.ifBlank { "unknown" }})",
                )
            }
            return
        }

        // The decision's status and error fields are queued unchanged along with the message id
        // and provider reference.
        RelayPendingReports.enqueue(
            context = context,
            messageId = messageId,
            status = decision.status,
            providerRef = providerRef,
            errorMessage = decision.errorMessage,
            errorCode = decision.errorCode,
        )
        if (decision.status == "sent") {
            // simSlot is zero-based, so slot 0 is logged as SIM 1, and the -1 default appears as
            // SIM 0.
            RelayPrefs.appendLog(context, "Sent callback confirmed for #$messageId via SIM ${simSlot + 1}")
        } else {
            RelayPrefs.appendLog(
                context,
                "Send callback failed for #$messageId: ${decision.errorMessage ?: decision.errorCode ?: "send_failed"}",
            )
        }
        requestFlush(context, "sms_sent_callback")
    }

    private fun handleDeliveryCallback(
        context: Context,
        messageId: Long,
        providerRef: String,
        phoneNumber: String,
        simSlot: Int,
    ) {
        // Only a positive delivery result is reported; a negative one is logged but queues nothing
        // and starts no service.
        if (resultCode == Activity.RESULT_OK) {
            RelayPendingReports.enqueue(
                context = context,
                messageId = messageId,
                status = "delivered",
                providerRef = providerRef,
            )
            RelayPrefs.appendLog(
                context,
                "Delivery receipt confirmed for #$messageId to ${phoneNumber.ifBlank { "unknown" }} via SIM ${simSlot + 1}",
            )
            requestFlush(context, "sms_delivered_callback")
        } else {
            RelayPrefs.appendLog(context, "Delivery receipt not confirmed for #$messageId")
        }
    }

    /**
     * Maps a sent result code to a readable message and a short error code. Example:
     * RESULT_ERROR_RADIO_OFF gives "Radio is off" and "airplane_mode", while an unlisted code 7
     * gives "SMS send failed (code 7)" and "send_failed".
     */
    private fun sentFailureInfo(resultCode: Int): Pair<String?, String?> = when (resultCode) {
        Activity.RESULT_OK -> null to null
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic carrier failure" to "send_failed"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio is off" to "airplane_mode"
        SmsManager.RESULT_ERROR_NULL_PDU -> "Invalid SMS PDU" to "send_failed"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "Carrier service is unavailable" to "network_unavailable"
        else -> "SMS send failed (code $resultCode)" to "send_failed"
    }

    /**
     * Starts the service only when a bootstrap token is set and the service is either running or
     * marked as desired to run; otherwise it returns without starting anything.
     */
    private fun requestFlush(context: Context, reason: String) {
        if (RelayPrefs.getBootstrapToken(context).isBlank()) return
        if (!RelayPrefs.isServiceRunning(context) && !RelayPrefs.getDesiredRunning(context)) return
        // Any exception from starting the foreground service is swallowed, so a refused start
        // cannot crash the receiver after the report was queued.
        runCatching {
            ContextCompat.startForegroundService(
                context,
                RelayForegroundService.startIntent(context, reason),
            )
        }
    }
}
