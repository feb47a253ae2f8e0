/*
 * Keeps a queue of relay status reports as one JSON array string in private SharedPreferences.
 * Each change reads the whole list, edits it in memory and writes it all back, sorted oldest first
 * and cut to the newest 200 by createdAt. enqueue and removeIds are synchronized on the object so
 * their read-modify-write steps do not interleave, while snapshot and count read without the lock.
 */
package com.velronix.simrelay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object RelayPendingReports {
    private const val PREFS = "sms_relay"
    private const val KEY = "pending_reports_json"
    private const val MAX_ITEMS = 200

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readAll(context: Context): MutableList<PendingRelayReport> {
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        val out = mutableListOf<PendingRelayReport>()
        // Stored text that does not parse as an array is treated as empty, so the next write
        // replaces it.
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // An entry stored without an id gets a new random id on every read until a write saves
            // one, so ids taken from a snapshot may not match it later.
            val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
            val messageId = obj.optLong("message_id")
            val status = obj.optString("status")
            val providerRef = obj.optString("provider_ref").takeIf { it.isNotBlank() }
            val errorMessage = obj.optString("error_message").takeIf { it.isNotBlank() }
            val errorCode = obj.optString("error_code").takeIf { it.isNotBlank() }
            // A missing timestamp becomes the current time, which sorts that entry last.
            val createdAt = obj.optLong("created_at", System.currentTimeMillis())
            out.add(
                PendingRelayReport(
                    id = id,
                    messageId = messageId,
                    status = status,
                    providerRef = providerRef,
                    errorMessage = errorMessage,
                    errorCode = errorCode,
                    createdAt = createdAt,
                )
            )
        }
        return out.sortedBy { it.createdAt }.toMutableList()
    }

    private fun writeAll(context: Context, items: List<PendingRelayReport>) {
        // With 205 entries, the 5 oldest by createdAt are dropped before saving.
        val trimmed = items.sortedBy { it.createdAt }.takeLast(MAX_ITEMS)
        val arr = JSONArray()
        for (item in trimmed) {
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("message_id", item.messageId)
                    put("status", item.status)
                    // Blank optional fields are left out, and readAll turns the missing keys back
                    // into null.
                    if (!item.providerRef.isNullOrBlank()) put("provider_ref", item.providerRef)
                    if (!item.errorMessage.isNullOrBlank()) put("error_message", item.errorMessage)
                    if (!item.errorCode.isNullOrBlank()) put("error_code", item.errorCode)
                    put("created_at", item.createdAt)
                }
            )
        }
        // apply() updates the in-memory preferences at once and saves to disk in the background,
        // so the next readAll already sees this list.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    @Synchronized
    fun enqueue(
        context: Context,
        messageId: Long,
        status: String,
        providerRef: String? = null,
        errorMessage: String? = null,
        errorCode: String? = null,
    ): PendingRelayReport {
        // Status is trimmed and lowercased, so " Sent " is stored as "sent" and matches the
        // dispatcher's branches.
        val item = PendingRelayReport(
            id = UUID.randomUUID().toString(),
            messageId = messageId,
            status = status.trim().lowercase(),
            providerRef = providerRef?.trim()?.takeIf { it.isNotBlank() },
            errorMessage = errorMessage?.trim()?.takeIf { it.isNotBlank() },
            errorCode = errorCode?.trim()?.takeIf { it.isNotBlank() },
        )
        val all = readAll(context)
        all.add(item)
        writeAll(context, all)
        return item
    }

    fun snapshot(context: Context, limit: Int = 20): List<PendingRelayReport> {
        // Returns the oldest entries first; a limit of 0 or less still returns one entry.
        return readAll(context).take(limit.coerceAtLeast(1))
    }

    @Synchronized
    fun removeIds(context: Context, ids: Set<String>) {
        // An empty set returns early and skips the rewrite.
        if (ids.isEmpty()) return
        val remaining = readAll(context).filterNot { it.id in ids }
        writeAll(context, remaining)
    }

    fun count(context: Context): Int = readAll(context).size
}
