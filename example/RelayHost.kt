package com.velronix.simrelay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Plays everything around the real MainActivity under Robolectric: the Flutter UI's channel calls,
 * the user's answer to the permission dialog, the SIM cards, the radio's SMS results, boot
 * broadcasts, and Android's part in running RelayForegroundService, which Robolectric only records.
 */
class RelayHost {
    companion object {
        const val CHANNEL = "sms_relay/channel"
        val NOT_IMPLEMENTED = Any()
        val WAITING = Any()
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var service: ServiceController<RelayForegroundService>? = null
    private var startId = 0
    private var simIds = listOf<Int>()
    private val answered = mutableMapOf<String, MutableSet<Any>>()
    private val lateReplies = mutableListOf<Any?>()
    private var answeredRequest: Any? = null

    private inner class Reply : MethodChannel.Result {
        var value: Any? = WAITING
        var returned = false

        override fun success(result: Any?) = answer(result)

        override fun notImplemented() = answer(NOT_IMPLEMENTED)

        private fun answer(result: Any?) {
            value = result
            if (returned) lateReplies.add(result)
        }
    }

    /** A channel call as the Flutter UI makes it: the reply, or WAITING while the call waits. */
    fun call(method: String, arguments: Any? = null): Any? {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeMethod(CHANNEL, MethodCall(method, arguments), reply)
        reply.returned = true
        settle()
        return reply.value
    }

    /** Each spec is SUBID:SLOT:CARRIER:NUMBER. */
    fun sims(specs: List<String>) {
        val infos = specs.map { spec ->
            val (id, slot, carrier, number) = spec.split(":", limit = 4)
            SubscriptionInfoBuilder.newBuilder()
                .setId(id.toInt())
                .setSimSlotIndex(slot.toInt())
                .setCarrierName(carrier)
                .setNumber(number)
                .buildSubscriptionInfo()
        }
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(infos)
        simIds = infos.map { it.subscriptionId }
    }

    /**
     * The user answers the open permission dialog, granting the given permissions among those it
     * asks for. Returns the replies of the channel calls that were waiting for it.
     */
    fun grant(permissions: List<String>): List<Any?> {
        val request = shadowOf(activity).lastRequestedPermission
        check(request != null && request !== answeredRequest) { "no permission dialog is open" }
        answeredRequest = request
        val names = permissions.map { if ('.' in it) it else "android.permission.$it" }
        val granted = request.requestedPermissions.filter { it in names }
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        settle()
        return lateReplies.toList().also { lateReplies.clear() }
    }

    /**
     * The radio answers the SMS sends not yet answered for this kind ("sent" or "delivered"):
     * each of their PendingIntents is sent as an ordered broadcast with the result code. Returns
     * how many broadcasts went out.
     */
    fun radio(kind: String, resultCode: Int): Int {
        val done = answered.getOrPut(kind) { Collections.newSetFromMap(IdentityHashMap()) }
        val managers = (simIds.map { SmsManager.getSmsManagerForSubscriptionId(it) } + SmsManager.getDefault()).distinct()
        var count = 0
        for (manager in managers) {
            val shadow = shadowOf(manager)
            val sends = listOfNotNull<Any>(shadow.lastSentTextMessageParams, shadow.lastSentMultipartTextMessageParams)
            for (send in sends.filter { done.add(it) }) {
                val intents = when (send) {
                    is ShadowSmsManager.TextSmsParams ->
                        listOf(if (kind == "sent") send.sentIntent else send.deliveryIntent)
                    is ShadowSmsManager.TextMultipartParams ->
                        if (kind == "sent") send.sentIntents else send.deliveryIntents
                    else -> emptyList()
                }
                for (intent in intents.filterNotNull()) {
                    app.sendOrderedBroadcast(shadowOf(intent).savedIntent, null, null, null, resultCode, null, null)
                    settle()
                    count++
                }
            }
        }
        return count
    }

    fun boot(action: String) {
        app.sendBroadcast(Intent(action))
        settle()
    }

    /** Time passes while the main looper and the service starts and stops are handled. */
    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            settle()
        }
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val start = shadowApp.nextStartedService
            if (start != null) {
                val controller = service
                    ?: Robolectric.buildService(RelayForegroundService::class.java, start).create()
                service = controller
                controller.withIntent(start).startCommand(0, ++startId)
            } else if (shadowApp.nextStoppedService != null) {
                destroyService()
            } else {
                break
            }
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) destroyService() }
    }

    fun close() = destroyService()

    private fun destroyService() {
        service?.destroy()
        service = null
    }
}
