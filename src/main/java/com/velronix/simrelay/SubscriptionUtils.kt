/*
 * Reads device state for the relay: the active SIM subscriptions as SimCardInfo records, the
 * battery percentage, and the active network's internet status and transport type. Each function
 * is stateless and queries a system service through the given Context. A denied permission or a
 * missing service gives an empty list or -1 instead of data.
 */
package com.velronix.simrelay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.telephony.SubscriptionManager

import androidx.core.content.ContextCompat

object SubscriptionUtils {

    /**
     * Returns an empty list when READ_PHONE_STATE is denied, the service is absent, the list is
     * null or reading it throws SecurityException; otherwise it builds one SimCardInfo per active
     * subscription.
     */
    fun getActiveSims(context: Context): List<SimCardInfo> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }

        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
            ?: return emptyList()

        val activeSubscriptions = try {
            subscriptionManager.activeSubscriptionInfoList ?: return emptyList()
        } catch (e: SecurityException) {
            return emptyList()
        }

        // READ_PHONE_NUMBERS is checked only on API 26 and up; older versions treat number access
        // as allowed.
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

            // The label uses a 1-based slot: slot index 0 with a blank carrier and no number gives
            // "SIM 1 — Unknown (No Number)".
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
     * Returns -1 when there is no BatteryManager, and the capacity percentage otherwise.
     */
    fun getBatteryLevel(context: Context): Int {
        val batteryManager = context.getSystemService(BatteryManager::class.java)
            ?: return -1
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    /**
     * Whether the active network has internet capability, and its type: "wifi", "cellular",
     * "ethernet", "online" or "offline". Shared by getHealthInfo and the relay service.
     */
    fun getNetworkInfo(context: Context): Pair<Boolean, String> {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // A null manager or network flows through the safe calls to null capabilities, which gives
        // false and "offline".
        val activeNetwork = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
        val networkConnected =
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Order matters when several transports are present, so wifi wins over cellular, and a
        // connected network with none of the three is "online".
        val networkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            networkConnected -> "online"
            else -> "offline"
        }
        return networkConnected to networkType
    }
}
