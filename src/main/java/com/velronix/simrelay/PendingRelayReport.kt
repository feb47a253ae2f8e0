/*
 * Carries one message's status with optional provider and error details, timestamped at creation
 * by default.
 */
package com.velronix.simrelay

data class PendingRelayReport(
    val id: String,
    val messageId: Long,
    val status: String,
    val providerRef: String? = null,
    val errorMessage: String? = null,
    val errorCode: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
