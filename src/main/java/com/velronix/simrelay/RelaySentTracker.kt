/*
 * Tracks SMS sends per provider reference in SharedPreferences, so the sent callbacks for each
 * part of a message fold into one final outcome. registerDispatch stores a fresh entry when a
 * message is handed off for sending. onSentCallback counts the successful parts and returns null
 * while parts are still pending. It returns a single "sent" or "failed" decision once the message
 * settles, and removes the entry at that point. All state is one JSON array string that readAll
 * parses and writeAll rewrites whole, and entries not updated within a day are dropped on both
 * read and write.
 */
package com.velronix.simrelay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RelaySentTracker {
    private const val PREFS = "sms_relay"
    private const val KEY = "sent_tracker_json"
    /**
     * 24 hours in milliseconds (86,400,000); an entry whose updatedAt is older than this is
     * treated as abandoned.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    /**
     * One in-flight message; sentSuccessParts counts parts with an OK sent result and is kept
     * between 0 and totalParts.
     */
    data class Entry(
        val providerRef: String,
        val messageId: Long,
        val phoneNumber: String,
        val simSlot: Int,
        val totalParts: Int,
        val sentSuccessParts: Int,
        val createdAt: Long,
        val updatedAt: Long,
    )

    /**
     * Outcome handed back to the receiver; status is "sent" or "failed", and the error fields are
     * only filled on failure.
     */
    data class CallbackDecision(
        val status: String,
        val errorMessage: String? = null,
        val errorCode: String? = null,
    )

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable JSON yields an empty list instead of an error, and elements that are
     * not objects are skipped.
     */
    private fun readAll(context: Context): MutableList<Entry> {
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        val now = System.currentTimeMillis()
        val source = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = mutableListOf<Entry>()
        for (i in 0 until source.length()) {
            val obj = source.optJSONObject(i) ?: continue
            // Falls back to created_at, then to now, so an entry lacking both timestamps is kept
            // as fresh.
            val updatedAt = obj.optLong("updated_at", obj.optLong("created_at", now))
            // Example: an entry updated 25 hours ago plus 24 hours is still before now, so it is
            // skipped.
            if (updatedAt + MAX_AGE_MS < now) continue
            out.add(
                Entry(
                    providerRef = obj.optString("provider_ref"),
                    messageId = obj.optLong("message_id"),
                    phoneNumber = obj.optString("phone_number"),
                    simSlot = obj.optInt("sim_slot", -1),
                    totalParts = obj.optInt("total_parts", 1).coerceAtLeast(1),
                    sentSuccessParts = obj.optInt("sent_success_parts", 0).coerceAtLeast(0),
                    createdAt = obj.optLong("created_at", now),
                    updatedAt = updatedAt,
                )
            )
        }
        return out
    }

    /**
     * Re-applies the age filter before saving, so stale entries are pruned from storage on the
     * next write.
     */
    private fun writeAll(context: Context, items: List<Entry>) {
        val now = System.currentTimeMillis()
        val array = JSONArray()
        items.filter { it.updatedAt + MAX_AGE_MS >= now }.forEach {
            array.put(
                JSONObject().apply {
                    put("provider_ref", it.providerRef)
                    put("message_id", it.messageId)
                    put("phone_number", it.phoneNumber)
                    put("sim_slot", it.simSlot)
                    put("total_parts", it.totalParts)
                    put("sent_success_parts", it.sentSuccessParts)
                    put("created_at", it.createdAt)
                    put("updated_at", it.updatedAt)
                }
            )
        }
        // apply() updates the in-memory preferences at once and persists in the background, so the
        // next readAll in this process sees the change.
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    /**
     * Synchronized on the object so that concurrent dispatches and callbacks do not overwrite each
     * other's read-modify-write cycles.
     */
    @Synchronized
    fun registerDispatch(
        context: Context,
        providerRef: String,
        messageId: Long,
        phoneNumber: String,
        simSlot: Int,
        totalParts: Int,
    ) {
        val now = System.currentTimeMillis()
        // Drops any existing entry with the same providerRef, so dispatching a reference again
        // restarts its part count at zero.
        val items = readAll(context)
            .filterNot { it.providerRef == providerRef }
            .toMutableList()
        items.add(
            Entry(
                providerRef = providerRef,
                messageId = messageId,
                phoneNumber = phoneNumber,
                simSlot = simSlot,
                totalParts = totalParts.coerceAtLeast(1),
                sentSuccessParts = 0,
                createdAt = now,
                updatedAt = now,
            )
        )
        writeAll(context, items)
    }

    @Synchronized
    fun onSentCallback(
        context: Context,
        providerRef: String,
        resultCode: Int,
        errorMessage: String?,
        errorCode: String?,
    ): CallbackDecision? {
        val items = readAll(context)
        val idx = items.indexOfFirst { it.providerRef == providerRef }
        // No entry means the message already settled or was never registered; a late OK is
        // ignored, but a failure still yields a failed decision.
        if (idx < 0) {
            return if (resultCode == android.app.Activity.RESULT_OK) null
            else CallbackDecision(status = "failed", errorMessage = errorMessage, errorCode = errorCode)
        }

        val entry = items[idx]
        // One failed part fails the whole message; removing the entry sends later part callbacks
        // for it into the branch above.
        if (resultCode != android.app.Activity.RESULT_OK) {
            items.removeAt(idx)
            writeAll(context, items)
            return CallbackDecision(status = "failed", errorMessage = errorMessage, errorCode = errorCode)
        }

        // Example with totalParts 3: the first two OK callbacks raise the count to 1 and 2 and
        // return null, and the third reaches 3, removes the entry and returns "sent".
        val success = (entry.sentSuccessParts + 1).coerceAtMost(entry.totalParts)
        if (success >= entry.totalParts) {
            items.removeAt(idx)
            writeAll(context, items)
            return CallbackDecision(status = "sent")
        }

        // Refreshing updatedAt keeps a message whose parts arrive slowly from expiring mid-send.
        items[idx] = entry.copy(
            sentSuccessParts = success,
            updatedAt = System.currentTimeMillis(),
        )
        writeAll(context, items)
        return null
    }

    /**
     * Counts only entries younger than MAX_AGE_MS; nothing is written back, so expired entries are
     * excluded but not removed from storage.
     */
    fun count(context: Context): Int = readAll(context).size
}
