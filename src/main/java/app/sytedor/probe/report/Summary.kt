/*
 * Turns a snapshot JSON object into a compact Summary. from() reads the device, battery, network,
 * protection, traffic and storage sections, and an absent section becomes an empty object. Traffic
 * rows from the mobile and Wi-Fi lists are merged per uid, then ranked into a top three plus one
 * aggregate row. Storage apps are ranked to a top three directly. The str and long helpers turn
 * missing, null or blank fields into Kotlin null, and the computed properties derive the
 * protection flags and the used-storage percentage.
 */
package app.sytedor.probe.report

import org.json.JSONArray
import org.json.JSONObject

/** Коротке резюме знімка. */
data class Summary(
    val deviceTitle: String,
    val android: String?,
    val protectedBy: List<String>,
    val usageAccess: Boolean,
    val traffic30: Long?,          // null, якщо немає доступу до статистики
    val trafficBg: Long?,
    val topTraffic: List<AppUse>,
    val storageTotal: Long?,
    val storageFree: Long?,
    val topStorage: List<AppUse>,
    val batteryLevel: Int?,
    val batteryTemp: Double?,
    val batteryHealth: String?,
    val networkVia: String?,
    val networkType: String?,
    val signal: Int?,
    val operator: String?,
) {
    val isProtected get() = protectedBy.isNotEmpty()
    /**
     * True only when both names from the same fixed pair checked in from() were found.
     */
    val isFullyProtected get() = protectedBy.containsAll(listOf("AWAX", "Zillya"))
    /**
     * Null when either value is missing or the total is not positive; integer division truncates,
     * e.g. total 1000 and free 333 give 66700 / 1000 = 66.
     */
    val storageUsedPct: Int?
        get() = if (storageTotal != null && storageFree != null && storageTotal > 0)
            ((storageTotal - storageFree) * 100 / storageTotal).toInt() else null

    companion object {
        private const val OWN_LABEL = "Smart Doctor"

        fun from(json: JSONObject): Summary {
            val dev = json.optJSONObject("device") ?: JSONObject()
            val bat = json.optJSONObject("battery") ?: JSONObject()
            val net = json.optJSONObject("network") ?: JSONObject()
            val prot = json.optJSONObject("protection") ?: JSONObject()
            val tr = json.optJSONObject("traffic") ?: JSONObject()
            val st = json.optJSONObject("storage") ?: JSONObject()

            // A name counts as found when the array keyed by its lowercased form plus "_found"
            // exists and is non-empty.
            val protectedBy = listOf("AWAX", "Zillya").filter {
                (prot.optJSONArray("${it.lowercase()}_found")?.length() ?: 0) > 0
            }

            // Зливаємо рядки мобільних і Wi-Fi даних за uid
            val byUid = linkedMapOf<Int, AppAcc>()
            // Mobile rows are read first, so an app in both lists takes its label, pkg and system
            // flag from its mobile row; the linked map keeps first-seen order, which the stable
            // sort keeps for equal totals.
            for (key in listOf("apps_mobile", "apps_wifi")) {
                val arr = tr.optJSONArray(key) ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Rows without a uid read as 0 and all merge into one entry.
                    val uid = o.optInt("uid")
                    val acc = byUid.getOrPut(uid) {
                        AppAcc(o.optString("label", o.optString("app")),
                            o.optString("pkg").takeIf { !o.isNull("pkg") && it.isNotBlank() },
                            o.optBoolean("system", false))
                    }
                    // Missing total or bg adds 0.
                    acc.total += o.optLong("total")
                    acc.bg += o.optLong("bg")
                }
            }
            val usage = tr.optBoolean("usage_access", false)
            // This filtered list feeds both the ranking and the 30-day sums, so OWN_LABEL apps and
            // zero totals are left out of both.
            val apps = byUid.values.filter { !it.label.startsWith(OWN_LABEL) && it.total > 0 }
            val sorted = apps.sortedByDescending { it.total }
            // "Інші витрати трафіку" — решта за межами top-3 одним рядком
            val top3 = sorted.take(3).map { AppUse(it.label, it.total, it.pkg, it.system) }
            // Totals 50, 40, 30, 20, 10 give a top three of 50, 40, 30 and an extra row of 30;
            // with three or fewer apps rest is 0 and no row is added.
            val rest = sorted.drop(3).sumOf { it.total }
            val topTraffic = if (rest > 0)
                top3 + AppUse("Інші витрати трафіку", rest, null, true, true)
            else top3

            val stObjs = st.optJSONArray("apps") ?: JSONArray()
            // Storage rows are not merged by uid; entries that are not objects are skipped.
            val storage = (0 until stObjs.length()).mapNotNull { stObjs.optJSONObject(it) }.map {
                AppUse(it.optString("label", it.optString("app")), it.optLong("total"),
                    it.optString("pkg").takeIf { p -> !it.isNull("pkg") && p.isNotBlank() },
                    it.optBoolean("system", false))
            }.filter { !it.label.startsWith(OWN_LABEL) }.sortedByDescending { it.bytes }.take(3)

            return Summary(
                deviceTitle = ("${dev.optString("manufacturer").replaceFirstChar { c -> c.uppercase() }} " +
                    dev.optString("model")).trim(),
                android = dev.str("android"),
                protectedBy = protectedBy,
                usageAccess = usage,
                traffic30 = if (usage) apps.sumOf { it.total } else null,
                trafficBg = if (usage) apps.sumOf { it.bg } else null,
                topTraffic = topTraffic,
                storageTotal = st.long("total_bytes"),
                storageFree = st.long("free_bytes"),
                topStorage = storage,
                batteryLevel = if (bat.isNull("level_pct")) null else bat.optInt("level_pct"),
                batteryTemp = if (bat.isNull("temp_c")) null else bat.optDouble("temp_c"),
                batteryHealth = bat.str("health"),
                networkVia = net.str("transport"),
                networkType = net.str("data_network_type"),
                signal = if (net.isNull("signal_level")) null else net.optInt("signal_level"),
                operator = net.str("sim_operator"),
            )
        }

        private fun JSONObject.str(k: String) =
            if (has(k) && !isNull(k)) optString(k).takeIf { it.isNotBlank() } else null

        private fun JSONObject.long(k: String) =
            if (has(k) && !isNull(k)) optLong(k) else null

        /**
         * The label, pkg and system flag are fixed by the first row for a uid; only total and bg
         * accumulate.
         */
        private class AppAcc(val label: String, val pkg: String?, val system: Boolean) {
            var total: Long = 0
            var bg: Long = 0
        }
    }
}
