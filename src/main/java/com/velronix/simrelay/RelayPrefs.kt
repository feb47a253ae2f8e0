/*
 * Persists the relay's settings, runtime status, counters, start and stop intent, app-update
 * details and a rolling log in one private SharedPreferences file, behind a single object whose
 * methods each take a Context. ensureDefaults seeds entries that are missing or out of range in
 * one batched edit. getConfigMap, saveConfig and getStatusMap call ensureDefaults first, so they
 * work with seeded values. saveConfig and the individual setters normalise input before writing
 * (trimming, raising intervals to a floor, folding the SIM mode to manual or auto), and the
 * getters supply fallbacks when a key is absent. Every write ends in apply(), so the in-memory
 * values change at once and reach disk asynchronously.
 */
package com.velronix.simrelay

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every stored key is a private constant, so callers only see the map keys used by getConfigMap,
 * saveConfig and getStatusMap. Most of those match the stored names, but not all: token,
 * force_update and update_notes do not.
 */
object RelayPrefs {

    /**
     * Name of the one preferences file that every accessor opens through prefs().
     */
    private const val PREFS = "sms_relay"

    private const val KEY_BASE_URL = "base_url"
    private const val KEY_BOOTSTRAP_TOKEN = "bootstrap_token"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_FALLBACK_PHONE = "fallback_phone_number"
    private const val KEY_CARRIER_NAME = "carrier_name"
    private const val KEY_POLL_INTERVAL_MS = "poll_interval_ms"
    private const val KEY_MAX_BACKOFF_MS = "max_backoff_ms"

    /**
     * Stored under device_token but exposed as token by getStatusMap. setToken and clearToken are
     * its only writers here, and saveConfig never touches it.
     */
    private const val KEY_TOKEN = "device_token"

    /**
     * The getters return -1 when these were never saved. sim_mode is seeded as auto, and
     * saveConfig and setSimMode only ever store manual or auto.
     */
    private const val KEY_SELECTED_SUB_ID = "selected_subscription_id"
    private const val KEY_SELECTED_SIM_SLOT = "selected_sim_slot"
    private const val KEY_SIM_MODE = "sim_mode"

    // Sesion del usuario de la app, aparte del token del equipo.
    private const val KEY_APP_USERNAME = "app_username"
    private const val KEY_SESSION_TOKEN = "session_token"
    /**
     * Lowercased when saved through saveConfig. When it is unset, getAppLocale falls back to the
     * device language without storing it.
     */
    private const val KEY_APP_LOCALE = "app_locale"
    /**
     * ensureDefaults does not seed this key, the session token or the username, so their getters
     * fall back to false or an empty string until something writes them.
     */
    private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"

    /**
     * ensureDefaults resets this to 5000 when it is below 3000. setBackoffMs writes whatever it is
     * given.
     */
    private const val KEY_CURRENT_BACKOFF = "current_backoff_ms"
    /**
     * Not seeded, so it reads false until setServiceRunning runs.
     */
    private const val KEY_SERVICE_RUNNING = "service_running"
    private const val KEY_AUTO_START = "auto_start"

    /**
     * These timestamps are strings produced by nowLabel and stay empty until their setter first
     * runs.
     */
    private const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val KEY_LAST_SUCCESS_AT = "last_success_at"
    private const val KEY_LAST_HEARTBEAT_AT = "last_heartbeat_at"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_STATUS = "last_status"
    private const val KEY_LAST_SYNC_RESULT = "last_sync_result"
    /**
     * Read with a default of 0 and only changed through setLastMessageId.
     */
    private const val KEY_LAST_MESSAGE_ID = "last_message_id"

    /**
     * Only ever incremented, by markMessageSent and markMessageFailed. Nothing in this object
     * resets them.
     */
    private const val KEY_SENT_TOTAL = "sent_total"
    private const val KEY_FAILED_TOTAL = "failed_total"

    /**
     * All log lines live in one newline-joined string, newest first, capped at 80 entries by
     * appendLog.
     */
    private const val KEY_LOGS = "logs"

    /**
     * setCurrentPhase stores idle for a blank value, so this never holds an empty phase through
     * that path.
     */
    private const val KEY_CURRENT_PHASE = "current_phase"
    /**
     * Changed only by resetSyncFailStreak and incrementSyncFailStreak.
     */
    private const val KEY_SYNC_FAIL_STREAK = "sync_fail_streak"
    /**
     * These three runtime SIM fields are written together by setCurrentSimRuntime and cleared
     * together by clearCurrentSimRuntime. The slot and subscription fields read -1 when unset.
     */
    private const val KEY_CURRENT_SIM_LABEL = "current_sim_label"
    private const val KEY_CURRENT_SIM_SLOT_RUNTIME = "current_sim_slot_runtime"
    private const val KEY_CURRENT_SUBSCRIPTION_ID_RUNTIME = "current_subscription_id_runtime"
    private const val KEY_LAST_NETWORK_TYPE = "last_network_type"
    private const val KEY_LAST_ATTENTION_REASON = "last_attention_reason"
    private const val KEY_LAST_ONLINE_AT = "last_online_at"

    // Intencion de ejecucion del relay.
    private const val KEY_DESIRED_RUNNING = "desired_running"
    /**
     * markStartRequested and markStopRequested write this flag and desired_running in one edit,
     * always as opposites. The individual setters can change either one alone.
     */
    private const val KEY_STOP_REQUESTED = "stop_requested"
    private const val KEY_LAST_START_REASON = "last_start_reason"
    private const val KEY_LAST_BOOT_ACTION = "last_boot_action"

    // Estado de actualizacion de la app persistido localmente.
    private const val KEY_APP_UPDATE_REQUIRED = "app_update_required"
    /**
     * setAppUpdateInfo forces this true whenever app_update_required is true, so "required"
     * implies "needs update" in stored data.
     */
    private const val KEY_APP_UPDATE_NEEDS_UPDATE = "app_update_needs_update"
    private const val KEY_APP_UPDATE_FORCE = "app_update_force"
    private const val KEY_APP_UPDATE_MESSAGE = "app_update_message"
    private const val KEY_APP_UPDATE_CURRENT_VERSION = "app_update_current_version"
    private const val KEY_APP_UPDATE_LATEST_VERSION = "app_update_latest_version"
    private const val KEY_APP_UPDATE_MIN_VERSION = "app_update_min_version"
    private const val KEY_APP_UPDATE_DOWNLOAD_URL = "app_update_download_url"
    private const val KEY_APP_UPDATE_NOTES = "app_update_notes"

    /**
     * Android returns the same SharedPreferences instance for a given name within a process, so
     * repeated calls here share one in-memory map.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Uses the trimmed ANDROID_ID. When that is null or blank it uses the current time in
     * milliseconds, giving for example relay-123456, which differs on every call. ensureDefaults
     * persists the first result, so it stays stable afterwards.
     */
    private fun buildDefaultDeviceUuid(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()

        return "relay-${androidId.ifBlank { System.currentTimeMillis().toString() }}"
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case. Maker
     * "Maker" with model "maker M1" gives "maker M1"; with model "M1" it gives "Maker M1". When
     * both are blank, the fixed fallback name is returned.
     */
    private fun buildDefaultDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()

        val name = when {
            model.isBlank() && manufacturer.isBlank() -> ""
            model.startsWith(manufacturer, ignoreCase = true) -> model
            manufacturer.isBlank() -> model
            model.isBlank() -> manufacturer
            else -> "$manufacturer $model"
        }.trim()

        return name.ifBlank { "SMS Relay Device" }
    }

    /**
     * Reads the old values from savedPrefs while queuing puts on one editor, so a single call
     * never sees its own pending writes. String keys that are missing or blank get defaults.
     * Numeric keys below their floor are reset to the default, not to the floor. Every other key
     * is filled only when missing, so existing values, even empty ones, are kept. Running it again
     * after it has applied changes nothing.
     */
    fun ensureDefaults(context: Context) {
        val savedPrefs = prefs(context)

        savedPrefs.edit().apply {
            if (!savedPrefs.contains(KEY_BASE_URL) || savedPrefs.getString(KEY_BASE_URL, "").isNullOrBlank()) {
                putString(KEY_BASE_URL, "https://sms.relay.example/api")
            }

            // Generated only when absent or blank, so once stored the UUID survives later calls
            // and app restarts.
            if (!savedPrefs.contains(KEY_DEVICE_UUID) || savedPrefs.getString(KEY_DEVICE_UUID, "").isNullOrBlank()) {
                putString(KEY_DEVICE_UUID, buildDefaultDeviceUuid(context))
            }

            if (!savedPrefs.contains(KEY_DEVICE_NAME) || savedPrefs.getString(KEY_DEVICE_NAME, "").isNullOrBlank()) {
                putString(KEY_DEVICE_NAME, buildDefaultDeviceName())
            }

            if (!savedPrefs.contains(KEY_CARRIER_NAME)) {
                putString(KEY_CARRIER_NAME, "")
            }

            // Example: a stored 2000 is below the 3000 floor and becomes 5000. A stored 3000 is
            // kept.
            if (!savedPrefs.contains(KEY_POLL_INTERVAL_MS) || savedPrefs.getLong(KEY_POLL_INTERVAL_MS, 0L) < 3000L) {
                putLong(KEY_POLL_INTERVAL_MS, 5000L)
            }

            // Example: a stored 4000 becomes 30000. getMaxBackoffMs then also raises the value to
            // at least the poll interval when reading.
            if (!savedPrefs.contains(KEY_MAX_BACKOFF_MS) || savedPrefs.getLong(KEY_MAX_BACKOFF_MS, 0L) < 5000L) {
                putLong(KEY_MAX_BACKOFF_MS, 30000L)
            }

            if (!savedPrefs.contains(KEY_CURRENT_BACKOFF) || savedPrefs.getLong(KEY_CURRENT_BACKOFF, 0L) < 3000L) {
                putLong(KEY_CURRENT_BACKOFF, 5000L)
            }

            if (!savedPrefs.contains(KEY_SIM_MODE)) {
                putString(KEY_SIM_MODE, "auto")
            }

            if (!savedPrefs.contains(KEY_AUTO_START)) {
                putBoolean(KEY_AUTO_START, false)
            }

            if (!savedPrefs.contains(KEY_CURRENT_PHASE)) {
                putString(KEY_CURRENT_PHASE, "idle")
            }

            if (!savedPrefs.contains(KEY_LAST_NETWORK_TYPE)) {
                putString(KEY_LAST_NETWORK_TYPE, "unknown")
            }

            if (!savedPrefs.contains(KEY_LAST_SYNC_RESULT)) {
                putString(KEY_LAST_SYNC_RESULT, "idle")
            }

            if (!savedPrefs.contains(KEY_LAST_ATTENTION_REASON)) {
                putString(KEY_LAST_ATTENTION_REASON, "")
            }

            if (!savedPrefs.contains(KEY_LAST_ONLINE_AT)) {
                putString(KEY_LAST_ONLINE_AT, "")
            }

            if (!savedPrefs.contains(KEY_DESIRED_RUNNING)) {
                putBoolean(KEY_DESIRED_RUNNING, false)
            }

            if (!savedPrefs.contains(KEY_STOP_REQUESTED)) {
                putBoolean(KEY_STOP_REQUESTED, false)
            }

            if (!savedPrefs.contains(KEY_LAST_START_REASON)) {
                putString(KEY_LAST_START_REASON, "")
            }

            if (!savedPrefs.contains(KEY_LAST_BOOT_ACTION)) {
                putString(KEY_LAST_BOOT_ACTION, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_REQUIRED)) {
                putBoolean(KEY_APP_UPDATE_REQUIRED, false)
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_NEEDS_UPDATE)) {
                putBoolean(KEY_APP_UPDATE_NEEDS_UPDATE, false)
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_FORCE)) {
                putBoolean(KEY_APP_UPDATE_FORCE, false)
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_MESSAGE)) {
                putString(KEY_APP_UPDATE_MESSAGE, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_CURRENT_VERSION)) {
                putString(KEY_APP_UPDATE_CURRENT_VERSION, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_LATEST_VERSION)) {
                putString(KEY_APP_UPDATE_LATEST_VERSION, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_MIN_VERSION)) {
                putString(KEY_APP_UPDATE_MIN_VERSION, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_DOWNLOAD_URL)) {
                putString(KEY_APP_UPDATE_DOWNLOAD_URL, "")
            }

            if (!savedPrefs.contains(KEY_APP_UPDATE_NOTES)) {
                putString(KEY_APP_UPDATE_NOTES, "")
            }

            // All seeded values land in one batch, so the whole default set becomes visible at
            // once.
            apply()
        }
    }

    /**
     * Returns a snapshot of mixed value types: strings, longs for the intervals, ints for the SIM
     * ids and booleans. saveConfig accepts the same keys, so the map can be edited and written
     * back.
     */
    fun getConfigMap(context: Context): Map<String, Any> {
        ensureDefaults(context)

        return mapOf(
            "base_url" to getBaseUrl(context),
            "bootstrap_token" to getBootstrapToken(context),
            "device_uuid" to getDeviceUuid(context),
            "device_name" to getDeviceName(context),
            "fallback_phone_number" to getFallbackPhoneNumber(context),
            "carrier_name" to getCarrierName(context),
            "poll_interval_ms" to getPollIntervalMs(context),
            "max_backoff_ms" to getMaxBackoffMs(context),
            "selected_subscription_id" to getSelectedSubscriptionId(context),
            "selected_sim_slot" to getSelectedSimSlot(context),
            "sim_mode" to getSimMode(context),

            "app_username" to getAppUsername(context),
            "session_token" to getSessionToken(context),
            "app_locale" to getAppLocale(context),
            "onboarding_completed" to isOnboardingCompleted(context),
            "auto_start" to shouldAutoStart(context)
        )
    }

    /**
     * Writes only keys that are present with a non-null value. Absent or null keys leave the
     * stored value unchanged. A blank base URL, device UUID or device name is replaced by its
     * default instead of being stored blank. All puts go out in one apply.
     */
    fun saveConfig(context: Context, values: Map<String, Any?>) {
        ensureDefaults(context)

        val editor = prefs(context).edit()

        // A null entry is treated the same as a missing key, because of the ?.let.
        values["base_url"]?.let { rawValue ->
            val value = rawValue.toString().trim().ifBlank {
                "https://sms.relay.example/api"
            }

            editor.putString(KEY_BASE_URL, value)
        }

        // Unlike base_url, a blank bootstrap token is stored as an empty string.
        values["bootstrap_token"]?.let {
            editor.putString(KEY_BOOTSTRAP_TOKEN, it.toString().trim())
        }

        values["device_uuid"]?.let { rawValue ->
            val value = rawValue.toString().trim().ifBlank {
                buildDefaultDeviceUuid(context)
            }

            editor.putString(KEY_DEVICE_UUID, value)
        }

        values["device_name"]?.let { rawValue ->
            val value = rawValue.toString().trim().ifBlank {
                buildDefaultDeviceName()
            }

            editor.putString(KEY_DEVICE_NAME, value)
        }

        values["fallback_phone_number"]?.let {
            editor.putString(KEY_FALLBACK_PHONE, it.toString().trim())
        }

        values["carrier_name"]?.let {
            editor.putString(KEY_CARRIER_NAME, it.toString().trim())
        }

        // Converts the value, then raises it to the floor. "2000" becomes 3000; "abc" falls back
        // to 5000; the Double 7500.9 is truncated to 7500.
        values["poll_interval_ms"]?.let {
            editor.putLong(KEY_POLL_INTERVAL_MS, toLong(it, 5000L).coerceAtLeast(3000L))
        }

        // 1000 becomes 5000. The read side further raises it to the poll interval.
        values["max_backoff_ms"]?.let {
            editor.putLong(KEY_MAX_BACKOFF_MS, toLong(it, 30000L).coerceAtLeast(5000L))
        }

        // Non-numeric input stores -1, the same value the getters use for "not selected".
        values["selected_subscription_id"]?.let {
            editor.putInt(KEY_SELECTED_SUB_ID, toInt(it, -1))
        }

        values["selected_sim_slot"]?.let {
            editor.putInt(KEY_SELECTED_SIM_SLOT, toInt(it, -1))
        }

        // " Manual " becomes manual. Any other text, including misspellings, becomes auto.
        values["sim_mode"]?.let {
            val normalized = it.toString().trim().lowercase(Locale.US)
            editor.putString(
                KEY_SIM_MODE,
                if (normalized == "manual") "manual" else "auto"
            )
        }

        values["app_username"]?.let {
            editor.putString(KEY_APP_USERNAME, it.toString().trim())
        }

        values["session_token"]?.let {
            editor.putString(KEY_SESSION_TOKEN, it.toString().trim())
        }

        // Example: "ES" is stored as "es", matching the lowercase fallback used by getAppLocale.
        values["app_locale"]?.let {
            editor.putString(KEY_APP_LOCALE, it.toString().trim().lowercase(Locale.US))
        }

        // Accepts the Boolean true or the string "true" in any case. Unlike toBoolean, "1", "yes"
        // and "on" store false here.
        values["auto_start"]?.let {
            editor.putBoolean(
                KEY_AUTO_START,
                it == true || it.toString().trim().lowercase(Locale.US) == "true"
            )
        }

        editor.apply()
    }

    /**
     * The permissions map is passed through unchanged as one value. logs is a list, newest first.
     * app_update is the nested map from getAppUpdateInfoMap. The two pending counts come from
     * RelayPendingReports.count and RelaySentTracker.count.
     */
    fun getStatusMap(context: Context, permissions: Map<String, Boolean>): Map<String, Any> {
        ensureDefaults(context)

        return mapOf(
            "token" to getToken(context),
            "session_token" to getSessionToken(context),
            "app_locale" to getAppLocale(context),
            "onboarding_completed" to isOnboardingCompleted(context),
            "app_username" to getAppUsername(context),
            "selected_subscription_id" to getSelectedSubscriptionId(context),
            "selected_sim_slot" to getSelectedSimSlot(context),
            "sim_mode" to getSimMode(context),

            "current_backoff_ms" to getBackoffMs(context),
            "service_running" to isServiceRunning(context),
            "last_sync_at" to getLastSyncAt(context),
            "last_success_at" to getLastSuccessAt(context),
            "last_heartbeat_at" to getLastHeartbeatAt(context),
            "last_error" to getLastError(context),
            "last_status" to getLastStatus(context),
            "last_sync_result" to getLastSyncResult(context),
            "last_message_id" to getLastMessageId(context),
            "sent_total" to getSentCount(context),
            "failed_total" to getFailedCount(context),

            "permissions" to permissions,
            "logs" to getLogs(context),
            "auto_start" to shouldAutoStart(context),
            "current_phase" to getCurrentPhase(context),
            "sync_fail_streak" to getSyncFailStreak(context),
            "current_sim_label" to getCurrentSimLabel(context),
            "current_sim_slot_runtime" to getCurrentSimSlotRuntime(context),
            "current_subscription_id_runtime" to getCurrentSubscriptionIdRuntime(context),
            "last_network_type" to getLastNetworkType(context),
            "last_attention_reason" to getLastAttentionReason(context),
            "last_online_at" to getLastOnlineAt(context),
            "desired_running" to getDesiredRunning(context),
            "stop_requested" to getStopRequested(context),
            "last_start_reason" to getLastStartReason(context),
            "last_boot_action" to getLastBootAction(context),
            "app_update" to getAppUpdateInfoMap(context),
            "pending_reports" to RelayPendingReports.count(context),
            "pending_dispatches" to RelaySentTracker.count(context)
        )
    }

    /**
     * The default is repeated after the elvis operator because getString is typed as nullable.
     */
    fun getBaseUrl(context: Context): String =
        prefs(context).getString(KEY_BASE_URL, "https://sms.relay.example/api")
            ?: "https://sms.relay.example/api"

    fun getBootstrapToken(context: Context): String =
        prefs(context).getString(KEY_BOOTSTRAP_TOKEN, "") ?: ""

    /**
     * Returns an empty string only when ensureDefaults has not yet stored a UUID.
     */
    fun getDeviceUuid(context: Context): String =
        prefs(context).getString(KEY_DEVICE_UUID, "") ?: ""

    fun getDeviceName(context: Context): String =
        prefs(context).getString(KEY_DEVICE_NAME, "SMS Relay Device")
            ?: "SMS Relay Device"

    fun getFallbackPhoneNumber(context: Context): String =
        prefs(context).getString(KEY_FALLBACK_PHONE, "") ?: ""

    fun getCarrierName(context: Context): String =
        prefs(context).getString(KEY_CARRIER_NAME, "") ?: ""

    /**
     * The floor is applied on read too, so callers never get an interval below 3000 ms.
     */
    fun getPollIntervalMs(context: Context): Long =
        prefs(context)
            .getLong(KEY_POLL_INTERVAL_MS, 5000L)
            .coerceAtLeast(3000L)

    /**
     * Never returns less than the poll interval. With a poll interval of 10000 and a stored 8000,
     * it returns 10000.
     */
    fun getMaxBackoffMs(context: Context): Long =
        prefs(context)
            .getLong(KEY_MAX_BACKOFF_MS, 30000L)
            .coerceAtLeast(getPollIntervalMs(context))

    fun getAppUsername(context: Context): String =
        prefs(context).getString(KEY_APP_USERNAME, "") ?: ""

    fun getSessionToken(context: Context): String =
        prefs(context).getString(KEY_SESSION_TOKEN, "") ?: ""

    /**
     * When nothing is stored, it derives the value from the current default Locale on each call,
     * for example "en", without persisting it.
     */
    fun getAppLocale(context: Context): String =
        prefs(context)
            .getString(KEY_APP_LOCALE, Locale.getDefault().language.lowercase(Locale.US))
            ?: Locale.getDefault().language.lowercase(Locale.US)

    fun isOnboardingCompleted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ONBOARDING_COMPLETED, false)

    fun setOnboardingCompleted(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_ONBOARDING_COMPLETED, value)
            .apply()
    }

    /**
     * Stores the value exactly as given, without the trimming saveConfig applies.
     */
    fun setSessionToken(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_SESSION_TOKEN, value)
            .apply()
    }

    /**
     * Removes the key, so getSessionToken returns an empty string afterwards.
     */
    fun clearSessionToken(context: Context) {
        prefs(context).edit()
            .remove(KEY_SESSION_TOKEN)
            .apply()
    }

    fun getToken(context: Context): String =
        prefs(context).getString(KEY_TOKEN, "") ?: ""

    fun setToken(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_TOKEN, value)
            .apply()
    }

    fun clearToken(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .apply()
    }

    /**
     * Synchronized on the object, like appendLog, so a clear cannot interleave with an append's
     * read-modify-write in this process.
     */
    @Synchronized
    fun clearLogs(context: Context) {
        prefs(context).edit()
            .remove(KEY_LOGS)
            .apply()
    }

    fun getSelectedSubscriptionId(context: Context): Int =
        prefs(context).getInt(KEY_SELECTED_SUB_ID, -1)

    fun setSelectedSubscriptionId(context: Context, value: Int) {
        prefs(context).edit()
            .putInt(KEY_SELECTED_SUB_ID, value)
            .apply()
    }

    fun getSelectedSimSlot(context: Context): Int =
        prefs(context).getInt(KEY_SELECTED_SIM_SLOT, -1)

    fun setSelectedSimSlot(context: Context, value: Int) {
        prefs(context).edit()
            .putInt(KEY_SELECTED_SIM_SLOT, value)
            .apply()
    }

    fun getSimMode(context: Context): String =
        prefs(context).getString(KEY_SIM_MODE, "auto") ?: "auto"

    fun setSimMode(context: Context, value: String) {
        val normalized = value.trim().lowercase(Locale.US)

        prefs(context).edit()
            .putString(
                KEY_SIM_MODE,
                if (normalized == "manual") "manual" else "auto"
            )
            .apply()
    }

    /**
     * If the key is absent, it falls back to the current poll interval. ensureDefaults normally
     * seeds it, so the stored value is usually returned.
     */
    fun getBackoffMs(context: Context): Long =
        prefs(context).getLong(KEY_CURRENT_BACKOFF, getPollIntervalMs(context))

    fun setBackoffMs(context: Context, value: Long) {
        prefs(context).edit()
            .putLong(KEY_CURRENT_BACKOFF, value)
            .apply()
    }

    fun isServiceRunning(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SERVICE_RUNNING, false)

    fun setServiceRunning(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_SERVICE_RUNNING, value)
            .apply()
    }

    fun shouldAutoStart(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_START, false)

    fun setAutoStart(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_AUTO_START, value)
            .apply()
    }

    fun getLastSyncAt(context: Context): String =
        prefs(context).getString(KEY_LAST_SYNC_AT, "") ?: ""

    /**
     * Stamps the current local time through nowLabel.
     */
    fun setLastSyncNow(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_SYNC_AT, nowLabel())
            .apply()
    }

    fun getLastSuccessAt(context: Context): String =
        prefs(context).getString(KEY_LAST_SUCCESS_AT, "") ?: ""

    fun setLastSuccessNow(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_SUCCESS_AT, nowLabel())
            .apply()
    }

    fun getLastHeartbeatAt(context: Context): String =
        prefs(context).getString(KEY_LAST_HEARTBEAT_AT, "") ?: ""

    fun setLastHeartbeatNow(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_HEARTBEAT_AT, nowLabel())
            .apply()
    }

    fun getLastError(context: Context): String =
        prefs(context).getString(KEY_LAST_ERROR, "") ?: ""

    fun setLastError(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_ERROR, value)
            .apply()
    }

    fun getLastStatus(context: Context): String =
        prefs(context).getString(KEY_LAST_STATUS, "") ?: ""

    fun setLastStatus(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_STATUS, value)
            .apply()
    }

    fun getLastSyncResult(context: Context): String =
        prefs(context).getString(KEY_LAST_SYNC_RESULT, "idle") ?: "idle"

    fun setLastSyncResult(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_SYNC_RESULT, value)
            .apply()
    }

    fun getLastMessageId(context: Context): Long =
        prefs(context).getLong(KEY_LAST_MESSAGE_ID, 0L)

    fun setLastMessageId(context: Context, value: Long) {
        prefs(context).edit()
            .putLong(KEY_LAST_MESSAGE_ID, value)
            .apply()
    }

    fun getSentCount(context: Context): Int =
        prefs(context).getInt(KEY_SENT_TOTAL, 0)

    fun getFailedCount(context: Context): Int =
        prefs(context).getInt(KEY_FAILED_TOTAL, 0)

    /**
     * Read-then-write. apply updates the in-memory value immediately, so back-to-back calls on one
     * thread each see the previous increment.
     */
    fun markMessageSent(context: Context) {
        prefs(context).edit()
            .putInt(KEY_SENT_TOTAL, getSentCount(context) + 1)
            .apply()
    }

    fun markMessageFailed(context: Context) {
        prefs(context).edit()
            .putInt(KEY_FAILED_TOTAL, getFailedCount(context) + 1)
            .apply()
    }

    fun getCurrentPhase(context: Context): String =
        prefs(context).getString(KEY_CURRENT_PHASE, "idle") ?: "idle"

    /**
     * Trims the value first. "   " is stored as idle.
     */
    fun setCurrentPhase(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_CURRENT_PHASE, value.trim().ifBlank { "idle" })
            .apply()
    }

    fun getSyncFailStreak(context: Context): Int =
        prefs(context).getInt(KEY_SYNC_FAIL_STREAK, 0)

    fun resetSyncFailStreak(context: Context) {
        prefs(context).edit()
            .putInt(KEY_SYNC_FAIL_STREAK, 0)
            .apply()
    }

    /**
     * Returns the value it stored: a streak of 2 becomes 3 and 3 is returned.
     */
    fun incrementSyncFailStreak(context: Context): Int {
        val next = getSyncFailStreak(context) + 1

        prefs(context).edit()
            .putInt(KEY_SYNC_FAIL_STREAK, next)
            .apply()

        return next
    }

    fun getCurrentSimLabel(context: Context): String =
        prefs(context).getString(KEY_CURRENT_SIM_LABEL, "") ?: ""

    fun getCurrentSimSlotRuntime(context: Context): Int =
        prefs(context).getInt(KEY_CURRENT_SIM_SLOT_RUNTIME, -1)

    fun getCurrentSubscriptionIdRuntime(context: Context): Int =
        prefs(context).getInt(KEY_CURRENT_SUBSCRIPTION_ID_RUNTIME, -1)

    /**
     * The label and both ids go out in a single edit, so they are applied together.
     */
    fun setCurrentSimRuntime(
        context: Context,
        label: String,
        subscriptionId: Int,
        slotIndex: Int
    ) {
        prefs(context).edit()
            .putString(KEY_CURRENT_SIM_LABEL, label)
            .putInt(KEY_CURRENT_SUBSCRIPTION_ID_RUNTIME, subscriptionId)
            .putInt(KEY_CURRENT_SIM_SLOT_RUNTIME, slotIndex)
            .apply()
    }

    /**
     * Removes the label, so its getter returns an empty string. The ids are set to -1, matching
     * the getter defaults.
     */
    fun clearCurrentSimRuntime(context: Context) {
        prefs(context).edit()
            .remove(KEY_CURRENT_SIM_LABEL)
            .putInt(KEY_CURRENT_SUBSCRIPTION_ID_RUNTIME, -1)
            .putInt(KEY_CURRENT_SIM_SLOT_RUNTIME, -1)
            .apply()
    }

    fun getLastNetworkType(context: Context): String =
        prefs(context).getString(KEY_LAST_NETWORK_TYPE, "unknown") ?: "unknown"

    fun setLastNetworkType(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_NETWORK_TYPE, value)
            .apply()
    }

    fun getLastAttentionReason(context: Context): String =
        prefs(context).getString(KEY_LAST_ATTENTION_REASON, "") ?: ""

    /**
     * Stores the reason trimmed. clearLastAttentionReason writes an empty string rather than
     * removing the key, which matches the seeded default.
     */
    fun setLastAttentionReason(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_ATTENTION_REASON, value.trim())
            .apply()
    }

    fun clearLastAttentionReason(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_ATTENTION_REASON, "")
            .apply()
    }

    fun getLastOnlineAt(context: Context): String =
        prefs(context).getString(KEY_LAST_ONLINE_AT, "") ?: ""

    fun setLastOnlineNow(context: Context) {
        prefs(context).edit()
            .putString(KEY_LAST_ONLINE_AT, nowLabel())
            .apply()
    }

    /**
     * Together with stop_requested, this records what the user or system asked for, separate from
     * service_running.
     */
    fun getDesiredRunning(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DESIRED_RUNNING, false)

    fun setDesiredRunning(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_DESIRED_RUNNING, value)
            .apply()
    }

    fun getStopRequested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STOP_REQUESTED, false)

    fun setStopRequested(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_STOP_REQUESTED, value)
            .apply()
    }

    fun getLastStartReason(context: Context): String =
        prefs(context).getString(KEY_LAST_START_REASON, "") ?: ""

    fun setLastStartReason(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_START_REASON, value.trim())
            .apply()
    }

    fun getLastBootAction(context: Context): String =
        prefs(context).getString(KEY_LAST_BOOT_ACTION, "") ?: ""

    fun setLastBootAction(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_LAST_BOOT_ACTION, value.trim())
            .apply()
    }

    /**
     * Does not call ensureDefaults. Its fallbacks match the seeded values. The map keys
     * force_update and update_notes differ from the stored key names.
     */
    fun getAppUpdateInfoMap(context: Context): Map<String, Any> {
        return mapOf(
            "required" to prefs(context).getBoolean(KEY_APP_UPDATE_REQUIRED, false),
            "needs_update" to prefs(context).getBoolean(KEY_APP_UPDATE_NEEDS_UPDATE, false),
            "force_update" to prefs(context).getBoolean(KEY_APP_UPDATE_FORCE, false),
            "message" to (prefs(context).getString(KEY_APP_UPDATE_MESSAGE, "") ?: ""),
            "current_version" to (prefs(context).getString(KEY_APP_UPDATE_CURRENT_VERSION, "") ?: ""),
            "latest_version" to (prefs(context).getString(KEY_APP_UPDATE_LATEST_VERSION, "") ?: ""),
            "min_version" to (prefs(context).getString(KEY_APP_UPDATE_MIN_VERSION, "") ?: ""),
            "download_url" to (prefs(context).getString(KEY_APP_UPDATE_DOWNLOAD_URL, "") ?: ""),
            "update_notes" to (prefs(context).getString(KEY_APP_UPDATE_NOTES, "") ?: "")
        )
    }

    /**
     * Overwrites all nine fields at once. Keys missing from the map become false or an empty
     * string. The message comes from the parameter, not the map. Example: {"required": "yes"}
     * stores required true, needs_update true and force false.
     */
    fun setAppUpdateInfo(
        context: Context,
        value: Map<String, Any?>,
        message: String = ""
    ) {
        prefs(context).edit()
            .putBoolean(KEY_APP_UPDATE_REQUIRED, toBoolean(value["required"]))
            .putBoolean(
                KEY_APP_UPDATE_NEEDS_UPDATE,
                toBoolean(value["needs_update"]) || toBoolean(value["required"])
            )
            .putBoolean(KEY_APP_UPDATE_FORCE, toBoolean(value["force_update"]))
            .putString(KEY_APP_UPDATE_MESSAGE, message.trim())
            .putString(KEY_APP_UPDATE_CURRENT_VERSION, value["current_version"]?.toString()?.trim() ?: "")
            .putString(KEY_APP_UPDATE_LATEST_VERSION, value["latest_version"]?.toString()?.trim() ?: "")
            .putString(KEY_APP_UPDATE_MIN_VERSION, value["min_version"]?.toString()?.trim() ?: "")
            .putString(KEY_APP_UPDATE_DOWNLOAD_URL, value["download_url"]?.toString()?.trim() ?: "")
            .putString(KEY_APP_UPDATE_NOTES, value["update_notes"]?.toString()?.trim() ?: "")
            .apply()
    }

    /**
     * Writes defaults instead of removing keys, leaving the same state ensureDefaults would seed.
     */
    fun clearAppUpdateInfo(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_APP_UPDATE_REQUIRED, false)
            .putBoolean(KEY_APP_UPDATE_NEEDS_UPDATE, false)
            .putBoolean(KEY_APP_UPDATE_FORCE, false)
            .putString(KEY_APP_UPDATE_MESSAGE, "")
            .putString(KEY_APP_UPDATE_CURRENT_VERSION, "")
            .putString(KEY_APP_UPDATE_LATEST_VERSION, "")
            .putString(KEY_APP_UPDATE_MIN_VERSION, "")
            .putString(KEY_APP_UPDATE_DOWNLOAD_URL, "")
            .putString(KEY_APP_UPDATE_NOTES, "")
            .apply()
    }

    /**
     * Sets desired_running, clears stop_requested and records the trimmed reason, all in one edit.
     */
    fun markStartRequested(context: Context, reason: String) {
        prefs(context).edit()
            .putBoolean(KEY_DESIRED_RUNNING, true)
            .putBoolean(KEY_STOP_REQUESTED, false)
            .putString(KEY_LAST_START_REASON, reason.trim())
            .apply()
    }

    /**
     * Counterpart of markStartRequested: both flags are flipped in one edit.
     */
    fun markStopRequested(context: Context, reason: String) {
        prefs(context).edit()
            .putBoolean(KEY_STOP_REQUESTED, true)
            .putBoolean(KEY_DESIRED_RUNNING, false)
            .putString(KEY_LAST_START_REASON, reason.trim())
            .apply()
    }

    /**
     * Prepends the newest line with a timestamp, so getLogs returns newest first. Keeps the first
     * 80 entries: with 80 stored, adding one drops the oldest. Synchronized so two appends cannot
     * read the same list and lose an entry. A line that contains a newline is read back as several
     * entries.
     */
    @Synchronized
    fun appendLog(context: Context, line: String) {
        val logs = getLogs(context).toMutableList()

        logs.add(0, "${nowLabel()} • $line")

        // Cuts the list to at most 80 entries before it is joined and saved.
        val trimmed = logs.take(80)

        prefs(context).edit()
            .putString(KEY_LOGS, trimmed.joinToString("\n"))
            .apply()
    }

    /**
     * An empty string splits into [""], which the filter removes, so an empty store gives an empty
     * list. Blank lines are dropped as well.
     */
    fun getLogs(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_LOGS, "") ?: ""

        return raw.split('\n').filter { it.isNotBlank() }
    }

    /**
     * Doubles and Floats are truncated toward zero: 4999.9 becomes 4999. A decimal string such as
     * "5000.5" fails toLongOrNull and gives the fallback, as do Booleans and other types.
     */
    private fun toLong(value: Any?, fallback: Long): Long =
        when (value) {
            is Int -> value.toLong()
            is Long -> value
            is Double -> value.toLong()
            is Float -> value.toLong()
            is String -> value.toLongOrNull() ?: fallback
            else -> fallback
        }

    /**
     * Long.toInt keeps only the low 32 bits, and Double.toInt truncates and clamps to the Int
     * range. Unparsable strings give the fallback.
     */
    private fun toInt(value: Any?, fallback: Int): Int =
        when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is String -> value.toIntOrNull() ?: fallback
            else -> fallback
        }

    /**
     * A nonzero number is true, but 0.5 truncates to 0 and is false. The strings "1", "true",
     * "yes" and "on", in any case, are true. Null and any other type are false.
     */
    private fun toBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase(Locale.US) in setOf("1", "true", "yes", "on")
            else -> false
        }
    }

    /**
     * Builds a fresh formatter on each call, so no SimpleDateFormat is shared between threads. It
     * uses the device's default time zone and whole seconds, so two calls within the same second
     * return the same label.
     */
    private fun nowLabel(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        return formatter.format(Date())
    }
}
