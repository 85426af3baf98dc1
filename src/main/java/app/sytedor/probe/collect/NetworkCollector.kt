/*
 * Gathers connectivity and SIM facts into one "network" Section through put calls of key, display
 * label and value, where a null value means it could not be read. ConnectivityManager supplies the
 * active network's capabilities, VPN presence and metering, Settings.Global supplies airplane mode
 * and Private DNS, and TelephonyManager supplies SIM and carrier data. Calls that may throw are
 * wrapped in runCatching or try, so a failure becomes null or a text marker and the rest of the
 * section still fills. Radio type and subscription queries run only after Perms.hasPhone returns
 * true.
 */
package app.sytedor.probe.collect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import app.sytedor.probe.report.Perms
import app.sytedor.probe.report.Section

/**
 * Network & connectivity: is there internet at all, what kind, VPN, airplane mode, Private DNS,
 * and SIM state. Carrier radio details are only read when the phone permission is granted.
 */
object NetworkCollector {
    /**
     * Builds a fresh Section on every call; nothing is cached between calls.
     */
    fun collect(ctx: Context): Section {
        val s = Section("network", "Мережа та SIM")
        val cm = ctx.getSystemService(ConnectivityManager::class.java)

        val net = cm?.activeNetwork
        // Capabilities are null when there is no manager or no active network, and that null alone
        // sets the connected flag to false and skips the whole per-transport block.
        val caps = if (cm != null && net != null) cm.getNetworkCapabilities(net) else null
        s.put("connected", "Є підключення", caps != null)
        if (caps != null) {
            s.put("internet_validated", "Інтернет реально працює", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            // Several transports can match at once, so Wi-Fi plus VPN gives "Wi-Fi, VPN"; an empty
            // list is stored as null rather than as an empty string.
            val transports = buildList {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("мобільна")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("кабель")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
            }
            s.put("transport", "Через", transports.joinToString(", ").ifEmpty { null })
            // The !! cannot fail here because caps is only non-null when cm was non-null.
            s.put("metered", "Платна мережа (лімітна)", cm!!.isActiveNetworkMetered)
        }

        // Any VPN active anywhere (transport == VPN on some network).
        s.put("vpn_active", "VPN увімкнено", vpnActive(cm))
        // The default of 0 makes a missing setting read as airplane mode off.
        s.put("airplane", "Режим польоту", Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1)

        // Private DNS mode and the configured server, if any.
        s.put("private_dns_mode", "Приватний DNS: режим", readGlobal(ctx, "private_dns_mode"))
        s.put("private_dns_host", "Приватний DNS: сервер", readGlobal(ctx, "private_dns_specifier"))

        // SIM / carrier
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        if (tm != null) {
            s.put("sim_state", "SIM", simState(tm.simState))
            s.put("sim_operator", "Оператор SIM", tm.simOperatorName.takeUnless { it.isNullOrBlank() })
            s.put("network_operator", "Мережа", tm.networkOperatorName.takeUnless { it.isNullOrBlank() })
            s.put("roaming", "Роумінг", tm.isNetworkRoaming)
            // From Android R the active modem count is used; older releases fall back to
            // phoneCount.
            s.put("modems", "Слотів SIM", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.activeModemCount else tm.phoneCount)
            // If the call throws, the entry is still written but holds null.
            s.put("data_enabled", "Мобільні дані увімкнені", runCatching { tm.isDataEnabled }.getOrNull())

            // Signal level is only reported from Android P onward; on older releases the key is
            // never written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // signalStrength may be null.
                val signalLevel = runCatching { tm.signalStrength?.level }.getOrNull()
                s.put("signal_level", "Сигнал (0–4)", signalLevel)
            }

            // Only query the live data radio type & subscriptions when the phone permission has
            // been granted.
            val hasPhone = Perms.hasPhone(ctx)
            s.put("phone_permission", "Дозвіл «Телефон»", hasPhone)
            // Without the permission neither data_network_type nor active_sims is written, so
            // their absence means not queried.
            if (hasPhone) {
                val dataType = runCatching { tm.dataNetworkType }.getOrNull()
                s.put("data_network_type", "Тип мобільної мережі", dataType?.let { netType(it) })
                val subManager = ctx.getSystemService(SubscriptionManager::class.java)
                val activeSims = runCatching { subManager?.activeSubscriptionInfoCount }.getOrNull()
                s.put("active_sims", "Активних SIM", activeSims)
            }
        }
        return s
    }

    /**
     * Returns null when there is no manager or the scan throws, true if any network has the VPN
     * transport, otherwise false, so null means unknown.
     */
    private fun vpnActive(cm: ConnectivityManager?): Boolean? {
        if (cm == null) return null
        return runCatching {
            @Suppress("DEPRECATION")
            cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
        }.getOrNull()
    }

    @Suppress("SameParameterValue")
    private fun readGlobal(ctx: Context, key: String): String =
        try {
            // Always returns text: a null setting, a SecurityException or any other exception each
            // become a readable marker, so the Private DNS entries are never null.
            Settings.Global.getString(ctx.contentResolver, key) ?: "немає значення"
        } catch (_: SecurityException) {
            "закрито системою"
        } catch (e: Exception) {
            "помилка: ${e.javaClass.simpleName}"
        }

    /**
     * Only five SIM states get labels; any other code is shown with its raw number in parentheses.
     */
    private fun simState(v: Int): String = when (v) {
        TelephonyManager.SIM_STATE_READY -> "готова"
        TelephonyManager.SIM_STATE_ABSENT -> "немає"
        TelephonyManager.SIM_STATE_PIN_REQUIRED -> "потрібен PIN"
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "потрібен PUK"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "заблокована мережею"
        else -> "невідомо ($v)"
    }

    /**
     * Groups radio technologies into generation labels, so HSPAP lands in the 3G branch; any code
     * not listed comes back as "код" followed by the number.
     */
    private fun netType(v: Int): String = when (v) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
        TelephonyManager.NETWORK_TYPE_IWLAN -> "Wi-Fi дзвінки"
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> "невідомо"
        else -> "код $v"
    }
}
