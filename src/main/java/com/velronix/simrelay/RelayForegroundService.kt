package com.velronix.simrelay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager

import androidx.core.app.NotificationCompat

import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the relay on one background thread: each cycle checks the network and tokens, registers
 * when there is no device token, sends a heartbeat, flushes queued reports and sends the pending
 * messages, then waits the backoff. A start while the loop runs cuts the wait short, so the next
 * cycle runs at once.
 */
class RelayForegroundService : Service() {
    companion object {
        const val ACTION_START = "com.velronix.simrelay.action.START_RELAY"
        const val ACTION_STOP = "com.velronix.simrelay.action.STOP_RELAY"
        private const val EXTRA_REASON = "reason"
        private const val CHANNEL_ID = "sms_relay"
        private const val NOTIFICATION_ID = 1001

        /**
         * Every status PendingIntent gets its own request code, so none replaces another's extras.
         */
        private val requestCodes = AtomicInteger((System.currentTimeMillis() % 1_000_000L).toInt())

        fun startIntent(context: Context, reason: String): Intent =
            Intent(context, RelayForegroundService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_REASON, reason)

        fun stopIntent(context: Context): Intent =
            Intent(context, RelayForegroundService::class.java)
                .setAction(ACTION_STOP)
    }

    private val wakeups = LinkedBlockingQueue<Unit>()

    /**
     * The running loop's thread. A stop clears it, and the loop ends when it is no longer its own.
     */
    @Volatile
    private var loop: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by the system brings no intent.
        val reason = intent?.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "restart" }
        if (intent?.action == ACTION_STOP) {
            stopRelay(reason)
            return START_NOT_STICKY
        }

        startForeground(NOTIFICATION_ID, buildNotification())
        RelayPrefs.setServiceRunning(this, true)
        if (loop != null) {
            wakeups.offer(Unit)
            return START_STICKY
        }
        RelayPrefs.appendLog(this, "Relay started ($reason)")
        // The field is set before the thread starts, because the loop runs only while it is its own.
        val thread = Thread({ runLoop() }, "relay-loop")
        loop = thread
        thread.start()
        return START_STICKY
    }

    override fun onDestroy() {
        if (loop != null) stopRelay("service_destroyed")
        super.onDestroy()
    }

    /**
     * A cycle already under way finishes its request, but no longer writes the phase.
     */
    private fun stopRelay(reason: String) {
        val wasRunning = loop != null
        loop = null
        wakeups.offer(Unit)
        RelayPrefs.setServiceRunning(this, false)
        RelayPrefs.setCurrentPhase(this, "stopped")
        RelayPrefs.clearCurrentSimRuntime(this)
        if (wasRunning) RelayPrefs.appendLog(this, "Relay stopped ($reason)")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun runLoop() {
        val api = RelayApi()
        while (loop === Thread.currentThread()) {
            runCycle(api)
            wakeups.poll(RelayPrefs.getBackoffMs(this), TimeUnit.MILLISECONDS)
            // Starts that came in during the cycle or the wait all lead to this one next cycle.
            wakeups.clear()
        }
    }

    private fun runCycle(api: RelayApi) {
        var attention = "sync_failed"
        try {
            val networkType = SubscriptionUtils.getNetworkInfo(this).second
            RelayPrefs.setLastNetworkType(this, networkType)
            if (networkType == "offline") {
                attention = "no_network"
                throw IOException("No network connection")
            }
            RelayPrefs.setLastOnlineNow(this)

            val sessionToken = RelayPrefs.getSessionToken(this)
            if (sessionToken.isBlank() || RelayPrefs.getBootstrapToken(this).isBlank()) {
                attention = "missing_tokens"
                throw IllegalStateException("Session or bootstrap token is missing")
            }

            val deviceToken = RelayPrefs.getToken(this).ifBlank {
                api.register(this, sessionToken).also { RelayPrefs.setToken(this, it) }
            }

            val answer = api.heartbeat(this, deviceToken)
            RelayPrefs.setLastHeartbeatNow(this)
            answer.optJSONObject("app_update")?.let { update ->
                RelayPrefs.setAppUpdateInfo(
                    this,
                    update.keys().asSequence().associateWith { key ->
                        update.opt(key).takeUnless { it == JSONObject.NULL }
                    },
                    answer.optString("message"),
                )
            }

            RelayReportDispatcher.flush(this, api, deviceToken)

            val messages = api.fetchPending(this, deviceToken)
            RelayPrefs.setLastSyncNow(this)
            if (messages.isNotEmpty()) {
                val sim = pickSim(SubscriptionUtils.getActiveSims(this))
                messages.forEach { send(it, sim) }
            }

            RelayPrefs.resetSyncFailStreak(this)
            RelayPrefs.setLastSyncResult(this, "ok")
            RelayPrefs.setLastSuccessNow(this)
            RelayPrefs.clearLastAttentionReason(this)
            RelayPrefs.setBackoffMs(this, RelayPrefs.getPollIntervalMs(this))
            setPhase("idle")
        } catch (e: Exception) {
            val streak = RelayPrefs.incrementSyncFailStreak(this)
            val message = e.message ?: e.javaClass.simpleName
            RelayPrefs.setLastError(this, message)
            RelayPrefs.setLastSyncResult(this, "error")
            RelayPrefs.setLastAttentionReason(this, attention)
            val backoff = (RelayPrefs.getBackoffMs(this) * 2)
                .coerceAtMost(RelayPrefs.getMaxBackoffMs(this))
            RelayPrefs.setBackoffMs(this, backoff)
            setPhase("backoff")
            RelayPrefs.appendLog(this, "Sync failed ($streak in a row), next try in ${backoff / 1000}s: $message")
        }
    }

    /**
     * A send that throws is queued as a failed report and is no longer tracked; the cycle goes on
     * with the next message.
     */
    private fun send(message: RelayApi.OutgoingMessage, sim: SimCardInfo?) {
        setPhase("sending")
        val label = sim?.label ?: "Default SIM"
        val slot = sim?.slotIndex ?: -1
        RelayPrefs.setCurrentSimRuntime(this, label, sim?.subscriptionId ?: -1, slot)
        val providerRef = UUID.randomUUID().toString()
        try {
            val smsManager = if (sim != null) {
                SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId)
            } else {
                SmsManager.getDefault()
            }
            val parts = smsManager.divideMessage(message.body)
            RelaySentTracker.registerDispatch(
                context = this,
                providerRef = providerRef,
                messageId = message.id,
                phoneNumber = message.phoneNumber,
                simSlot = slot,
                totalParts = parts.size,
            )
            val sentIntents = ArrayList(parts.indices.map { index ->
                statusIntent(SmsStatusReceiver.ACTION_SMS_SENT, message, providerRef, slot, parts.size, index)
            })
            // Only the last part asks for a delivery receipt.
            val deliveryIntents = ArrayList(parts.indices.map { index ->
                if (index == parts.lastIndex) {
                    statusIntent(SmsStatusReceiver.ACTION_SMS_DELIVERED, message, providerRef, slot, parts.size, index)
                } else {
                    null
                }
            })
            if (parts.size == 1) {
                smsManager.sendTextMessage(message.phoneNumber, null, parts[0], sentIntents[0], deliveryIntents[0])
            } else {
                smsManager.sendMultipartTextMessage(message.phoneNumber, null, parts, sentIntents, deliveryIntents)
            }
            RelayPrefs.setLastMessageId(this, message.id)
            RelayPrefs.setLastStatus(this, "dispatched_${message.id}")
            RelayPrefs.appendLog(this, "Dispatched #${message.id} to ${message.phoneNumber} via $label (${parts.size} part(s))")
        } catch (e: Exception) {
            val error = e.message ?: e.javaClass.simpleName
            // A send that never went out gets no radio callback: its tracker entry is dropped here.
            RelaySentTracker.onSentCallback(this, providerRef, SmsManager.RESULT_ERROR_GENERIC_FAILURE, error, "send_failed")
            RelayPendingReports.enqueue(
                context = this,
                messageId = message.id,
                status = "failed",
                providerRef = providerRef,
                errorMessage = error,
                errorCode = "send_failed",
            )
            RelayPrefs.appendLog(this, "Send failed for #${message.id}: $error")
        }
    }

    /**
     * Manual mode takes the SIM with the selected subscription id, else the one in the selected
     * slot. Auto mode, or a manual choice that matches no active SIM, takes the first one.
     */
    private fun pickSim(sims: List<SimCardInfo>): SimCardInfo? {
        val chosen = if (RelayPrefs.getSimMode(this) == "manual") {
            val subscriptionId = RelayPrefs.getSelectedSubscriptionId(this)
            val slot = RelayPrefs.getSelectedSimSlot(this)
            sims.firstOrNull { it.subscriptionId == subscriptionId }
                ?: sims.firstOrNull { it.slotIndex == slot }
        } else {
            null
        }
        return chosen ?: sims.firstOrNull()
    }

    private fun statusIntent(
        action: String,
        message: RelayApi.OutgoingMessage,
        providerRef: String,
        slot: Int,
        totalParts: Int,
        partIndex: Int,
    ): PendingIntent {
        val intent = Intent(this, SmsStatusReceiver::class.java)
            .setAction(action)
            .putExtra(SmsStatusReceiver.EXTRA_MESSAGE_ID, message.id)
            .putExtra(SmsStatusReceiver.EXTRA_PART_INDEX, partIndex)
            .putExtra(SmsStatusReceiver.EXTRA_PROVIDER_REF, providerRef)
            .putExtra(SmsStatusReceiver.EXTRA_PHONE_NUMBER, message.phoneNumber)
            .putExtra(SmsStatusReceiver.EXTRA_SIM_SLOT, slot)
            .putExtra(SmsStatusReceiver.EXTRA_TOTAL_PARTS, totalParts)
        return PendingIntent.getBroadcast(
            this,
            requestCodes.incrementAndGet(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Only the running loop writes the phase, so a cycle that outlives a stop leaves "stopped".
     * The notification shows the new phase.
     */
    private fun setPhase(phase: String) {
        if (loop !== Thread.currentThread()) return
        RelayPrefs.setCurrentPhase(this, phase)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(RelayPrefs.getCurrentPhase(this))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
}
