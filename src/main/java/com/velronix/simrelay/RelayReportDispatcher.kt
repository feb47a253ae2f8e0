/*
 * Uploads the oldest pending reports one at a time through RelayApi and records each sent report's
 * outcome in RelayPrefs. Only reports whose upload call returned are removed from the queue; the
 * rest stay for a later flush.
 */
package com.velronix.simrelay

import android.content.Context

object RelayReportDispatcher {
    fun flush(
        context: Context,
        api: RelayApi = RelayApi(),
        token: String,
        limit: Int = 20,
    ): Int {
        // Works on a copy, so reports enqueued during the flush are not touched and are not
        // removed.
        val pending = RelayPendingReports.snapshot(context, limit)
        if (pending.isEmpty()) return 0

        val sentIds = mutableSetOf<String>()
        var count = 0
        // If an upload throws, the exception still propagates, but finally first removes the
        // reports already sent so they are not uploaded twice.
        try {
            for (item in pending) {
                api.reportMessage(
                    context = context,
                    token = token,
                    messageId = item.messageId,
                    status = item.status,
                    providerRef = item.providerRef,
                    errorMessage = item.errorMessage,
                    errorCode = item.errorCode,
                )
                sentIds.add(item.id)
                count++
                RelayPrefs.setLastMessageId(context, item.messageId)
                // Statuses other than these three only update the last message id.
                when (item.status) {
                    "sent" -> {
                        RelayPrefs.markMessageSent(context)
                        RelayPrefs.setLastStatus(context, "sent_${item.messageId}")
                    }
                    "delivered" -> {
                        RelayPrefs.setLastStatus(context, "delivered_${item.messageId}")
                    }
                    "failed" -> {
                        RelayPrefs.markMessageFailed(context)
                        RelayPrefs.setLastStatus(context, "failed_${item.messageId}")
                        if (!item.errorMessage.isNullOrBlank()) {
                            RelayPrefs.setLastError(context, item.errorMessage)
                        }
                    }
                }
            }
        } finally {
            RelayPendingReports.removeIds(context, sentIds)
        }
        // The number of reports uploaded, which is also how many ids were removed.
        return count
    }
}
