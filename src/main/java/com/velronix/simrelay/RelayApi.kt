/*
 * Builds JSON request bodies from RelayPrefs values and live device state, then hands them to one
 * private request helper that sends them with the caller's token as a Bearer header and parses the
 * answer. register turns a session token into a device token. heartbeat, fetchPending and
 * reportMessage then take whatever token the caller passes. Every call opens and disconnects its
 * own connection, so no state is kept between calls.
 */
package com.velronix.simrelay

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP client of the relay server. The base URL is read from RelayPrefs on each call, so a saved
 * config applies to the next call. A non-2xx answer throws an IOException that names the status
 * and the server's "message", when it sends one.
 */
class RelayApi {
    /**
     * Fields are read with optLong and optString, so an entry with no id gets 0 and a missing
     * phone number or body gets an empty string.
     */
    data class OutgoingMessage(
        val id: Long,
        val phoneNumber: String,
        val body: String,
    )

    /**
     * Registers this device with the app user's session token and returns the device token.
     */
    fun register(context: Context, sessionToken: String): String {
        /**
         * Every field is read from RelayPrefs at the moment of the call.
         */
        val body = JSONObject().apply {
            put("bootstrap_token", RelayPrefs.getBootstrapToken(context))
            put("device_uuid", RelayPrefs.getDeviceUuid(context))
            put("device_name", RelayPrefs.getDeviceName(context))
            put("fallback_phone_number", RelayPrefs.getFallbackPhoneNumber(context))
            put("carrier_name", RelayPrefs.getCarrierName(context))
        }
        val answer = request(context, "POST", "devices/register", sessionToken, body)
        /**
         * A 2xx answer that is not JSON parses as an empty object and so also ends in this
         * IOException; a blank device token is never returned.
         */
        return answer.optString("device_token").ifBlank {
            throw IOException("Register answer has no device_token")
        }
    }

    /**
     * Returns the server's answer, which may hold "app_update" and "message".
     */
    fun heartbeat(context: Context, token: String): JSONObject {
        // An empty list of active SIMs is sent as an empty array.
        val sims = JSONArray()
        SubscriptionUtils.getActiveSims(context).forEach { sim ->
            sims.put(
                JSONObject().apply {
                    put("subscription_id", sim.subscriptionId)
                    put("slot_index", sim.slotIndex)
                    put("carrier_name", sim.carrierName)
                    put("phone_number", sim.phoneNumber)
                }
            )
        }
        val body = JSONObject().apply {
            put("device_uuid", RelayPrefs.getDeviceUuid(context))
            put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            put("battery_level", SubscriptionUtils.getBatteryLevel(context))
            put("network_type", RelayPrefs.getLastNetworkType(context))
            put("sims", sims)
        }
        return request(context, "POST", "devices/heartbeat", token, body)
    }

    fun fetchPending(context: Context, token: String, limit: Int = 10): List<OutgoingMessage> {
        // A missing or non-array "messages" gives an empty list. In [{"id":3,...}, 5] the 5 is not
        // an object, optJSONObject gives null and mapNotNull drops it, so one message comes back.
        val messages = request(context, "GET", "messages/pending?limit=$limit", token, null)
            .optJSONArray("messages") ?: JSONArray()
        return (0 until messages.length()).mapNotNull { i ->
            messages.optJSONObject(i)?.let {
                OutgoingMessage(
                    id = it.optLong("id"),
                    phoneNumber = it.optString("phone_number"),
                    body = it.optString("body"),
                )
            }
        }
    }

    /**
     * Null fields are left out of the body.
     */
    fun reportMessage(
        context: Context,
        token: String,
        messageId: Long,
        status: String,
        providerRef: String?,
        errorMessage: String?,
        errorCode: String?,
    ) {
        val body = JSONObject().apply {
            put("status", status)
            putOpt("provider_ref", providerRef)
            putOpt("error_message", errorMessage)
            putOpt("error_code", errorCode)
        }
        // The answer body is ignored: only a failure, thrown by request, reaches the caller.
        request(context, "POST", "messages/$messageId/report", token, body)
    }

    private fun request(
        context: Context,
        method: String,
        path: String,
        token: String,
        body: JSONObject?,
    ): JSONObject {
        // Trimming trailing slashes keeps exactly one slash at the join: a base ending in "/api/"
        // and the path "devices/register" give ".../api/devices/register".
        val url = URL("${RelayPrefs.getBaseUrl(context).trimEnd('/')}/$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // A connect or read that takes longer than 15 seconds throws a SocketTimeoutException,
            // which is an IOException.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // doOutput is set first because the output stream can be used only when it is on,
                // and a GET passes a null body, so it never writes.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null when a failed answer has no body; the safe calls then give
            // an empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An answer that is not a JSON object reads as an empty one.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                val message = json.optString("message").ifBlank { connection.responseMessage.orEmpty() }
                // With no message in either place, "HTTP 500 POST devices/heartbeat: " becomes
                // "HTTP 500 POST devices/heartbeat" once the trailing space and colon are trimmed.
                throw IOException("HTTP $status $method $path: $message".trimEnd(' ', ':'))
            }
            return json
        } finally {
            // Runs on success and on every throw, so no path leaves the connection open.
            connection.disconnect()
        }
    }
}
