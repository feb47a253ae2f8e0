package com.velronix.simrelay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.SubscriptionManager

import androidx.core.content.ContextCompat

object SubscriptionUtils {

    fun getActiveSims(context: Context): List<SimCardInfo> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }

        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
            ?: return emptyList()

        // A null list or a SecurityException both mean no SIMs.
        val activeSubscriptions = try {
            subscriptionManager.activeSubscriptionInfoList ?: return emptyList()
        } catch (e: SecurityException) {
            return emptyList()
        }

        // READ_PHONE_NUMBERS exists only from API 26; older releases read the number under
        // READ_PHONE_STATE, which is already checked above.
        val hasPhonePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_NUMBERS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        return activeSubscriptions.map { info ->
            val phoneNumber = if (!hasPhonePermission) "" else try {
                info.number ?: ""
            } catch (e: SecurityException) {
                ""
            }
            val carrierName = info.carrierName?.toString().orEmpty().ifBlank { "Unknown" }
            val numberLabel = phoneNumber.ifBlank { "No Number" }

            // simSlotIndex is zero-based, so slot 0 shows as "SIM 1 — Unknown (No Number)" when
            // both fields are blank.
            SimCardInfo(
                subscriptionId = info.subscriptionId,
                slotIndex = info.simSlotIndex,
                carrierName = carrierName,
                phoneNumber = phoneNumber,
                label = "SIM ${info.simSlotIndex + 1} \u2014 $carrierName ($numberLabel)"
            )
        }
    }

    /**
     * Returns -1 when BatteryManager is unavailable.
     */
    fun getBatteryLevel(context: Context): Int {
        val batteryManager = context.getSystemService(BatteryManager::class.java)
            ?: return -1
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
