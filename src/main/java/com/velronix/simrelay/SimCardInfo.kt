/*
 * Holds the identifiers and display text of one SIM subscription.
 */
package com.velronix.simrelay

data class SimCardInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String,
    val phoneNumber: String,
    val label: String,
)
