/*
 * Builds the traffic report section from Android network usage statistics. `collect` first
 * confirms usage access and gets `NetworkStatsManager`, then adds three things: the oldest stored
 * data per network type, device totals for the current month and the twelve before it, and a
 * 30-day per-app breakdown for mobile and Wi-Fi. The private helpers run the stats queries and
 * turn UIDs into names, labels and a system flag through `PackageManager` and `namer`. When
 * `namer.anonymous` is set, names come from `namer` and package names are left out.
 */
package app.sytedor.probe.collect

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.text.format.DateUtils

import app.sytedor.probe.report.AppNamer
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Perms
import app.sytedor.probe.report.Pkg
import app.sytedor.probe.report.Section

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class TrafficCollector(private val ctx: Context, private val namer: AppNamer) {

    /**
     * Pairs each legacy network type constant with the key used in field names such as
     * `earliest_mobile` and `apps_wifi`.
     */
    @Suppress("DEPRECATION")
    private val types = listOf(ConnectivityManager.TYPE_MOBILE to "mobile", ConnectivityManager.TYPE_WIFI to "wifi")

    fun collect(): Section {
        val s = Section("traffic", "Трафік")
        val granted = Perms.hasUsageAccess(ctx)
        s.put("usage_access", "Доступ до статистики використання", granted)
        // Without usage access the section holds only the flag and a hint, and no queries run.
        if (!granted) {
            s.text("Без цього доступу Android не показує трафік інших програм. Натисніть «Відкрити налаштування» вгорі.")
            return s
        }
        val nsm = ctx.getSystemService(NetworkStatsManager::class.java) ?: run {
            s.text("NetworkStatsManager недоступний"); return s
        }
        // One timestamp is taken so that every query shares the same end point.
        val now = System.currentTimeMillis()

        // найстаріші збережені дані для кожного типу мережі
        for ((type, key) in types) {
            val earliest = earliestBucket(nsm, type, now)
            s.put("earliest_$key", if (key == "mobile") "Найстаріші дані: мобільний" else "Найстаріші дані: Wi-Fi", Fmt.day(earliest))
            s.raw("earliest_${key}_ms", earliest)
        }

        // помісячна таблиця (поточний + 12 минулих)
        s.text("— По місяцях (мобільний · Wi-Fi) —")
        val months = s.list("months")
        val c = Calendar.getInstance()
        // Truncates the calendar to local midnight on the first day of the current month, so each
        // month begins on an exact boundary.
        c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        // Index 0 is the current month, which ends at `now`, and 12 is the same month a year
        // earlier, giving 13 rows.
        for (m in 0..12) {
            val mStart = c.timeInMillis
            // A past month ends where the next one starts, for example 1 March to 1 April. Because
            // `c` steps back one month each pass, the ranges join with no gap.
            val mEnd = if (m == 0) now else { val cc = Calendar.getInstance(); cc.timeInMillis = mStart; cc.add(Calendar.MONTH, 1); cc.timeInMillis }
            val mob = deviceTotal(nsm, ConnectivityManager.TYPE_MOBILE, mStart, mEnd)
            val wifi = deviceTotal(nsm, ConnectivityManager.TYPE_WIFI, mStart, mEnd)
            val label = String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
            // Every month gets a JSON row, with null for a failed query, but a text line appears
            // only for the current month or a month with traffic.
            months.put(JSONObject().put("month", label).put("mobile", mob ?: JSONObject.NULL).put("wifi", wifi ?: JSONObject.NULL))
            if ((mob ?: 0) > 0 || (wifi ?: 0) > 0 || m == 0)
                s.put("m_$label", label, "${Fmt.bytes(mob) ?: "—"} · ${Fmt.bytes(wifi) ?: "—"}")
            c.add(Calendar.MONTH, -1)
        }

        // останні 30 днів — по програмах, окремо для кожного типу (мобільний / Wi-Fi)
        val from = now - 30 * DateUtils.DAY_IN_MILLIS
        for ((type, key) in types) perApp(s, nsm, type, key, from, now)
        return s
    }

    /** Найстаріший період з ненульовим трафіком. */
    private fun earliestBucket(nsm: NetworkStatsManager, type: Int, now: Long): Long? = try {
        // Queries the whole history from epoch 0 and keeps the smallest bucket start that has any
        // bytes; returns null if there is no such bucket or the query throws.
        val stats: NetworkStats = nsm.queryDetails(type, null, 0L, now)
        val b = NetworkStats.Bucket()
        var min = Long.MAX_VALUE
        while (stats.hasNextBucket()) { stats.getNextBucket(b); if (b.rxBytes + b.txBytes > 0 && b.startTimeStamp < min) min = b.startTimeStamp }
        stats.close()
        if (min == Long.MAX_VALUE) null else min
    } catch (e: Exception) { null }

    /** Сумарний трафік пристрою (усі програми) за період — одне число. */
    private fun deviceTotal(nsm: NetworkStatsManager, type: Int, start: Long, end: Long): Long? = try {
        // Returns a single summary bucket, so rx plus tx is the device total, or null on any
        // exception.
        val b = nsm.querySummaryForDevice(type, null, start, end)
        b.rxBytes + b.txBytes
    } catch (e: Exception) { null }

    /** Трафік по програмах за період: разом, активний, фоновий і без розбивки. */
    private fun perApp(s: Section, nsm: NetworkStatsManager, type: Int, key: String, from: Long, to: Long) {
        // Each UID maps to four sums across the summary buckets: total, foreground, default-state
        // (shown as background) and any other state.
        val agg = HashMap<Int, LongArray>()   // uid -> [total, fg, bg, noState]
        try {
            val stats = nsm.querySummary(type, null, from, to)
            val b = NetworkStats.Bucket()
            while (stats.hasNextBucket()) {
                stats.getNextBucket(b)
                val t = b.rxBytes + b.txBytes
                val a = agg.getOrPut(b.uid) { LongArray(4) }
                a[0] += t
                // `STATE_DEFAULT` counts as background; any other state goes to slot 3.
                when (b.state) {    // інші стани → без розбивки на активн/фон
                    NetworkStats.Bucket.STATE_FOREGROUND -> a[1] += t
                    NetworkStats.Bucket.STATE_DEFAULT -> a[2] += t
                    else -> a[3] += t
                }
            }
            stats.close()
        } catch (e: Exception) {
            // On failure only an error entry with the exception class name is written, with no
            // totals or list.
            s.put("apps_${key}_error", "Помилка ($key)", e::class.java.simpleName); return
        }
        // Sums run over all UIDs, including ones whose total is zero.
        val tot = agg.values.sumOf { it[0] }; val fg = agg.values.sumOf { it[1] }
        val bg = agg.values.sumOf { it[2] }; val ns = agg.values.sumOf { it[3] }
        var unresBytes = 0L; var unresCount = 0

        val list = s.list("apps_$key")
        // UIDs are listed by total in descending order; UIDs with zero bytes are skipped both here
        // and in the top list.
        val sorted = agg.entries.sortedByDescending { it.value[0] }
        for ((uid, a) in sorted) {
            if (a[0] <= 0) continue
            val resolved = uidName(uid)
            // A UID counts as unresolved only when `uidName` returns null, which means it is not a
            // special UID and has no packages.
            if (resolved == null) { unresBytes += a[0]; unresCount++ }
            list.put(JSONObject().put("uid", uid)
                .put("app", resolved ?: "не розпізнано")
                .put("label", uidLabel(uid))
                .put("pkg", if (namer.anonymous) JSONObject.NULL else (uidPkg(uid) ?: JSONObject.NULL))
                .put("system", uidSystem(uid))
                .put("total", a[0]).put("fg", a[1]).put("bg", a[2]).put("no_state", a[3]))
        }
        val label = if (key == "mobile") "мобільний" else "Wi-Fi"
        s.text("— Програми за 30 днів: $label —")
        s.put("apps_${key}_total", "Разом ($label)", Fmt.bytes(tot))
        s.put("apps_${key}_fg", "Активне використання", Fmt.bytes(fg))
        s.put("apps_${key}_bg", "Фон", Fmt.bytes(bg))
        if (ns > 0) s.put("apps_${key}_nostate", "Без розбивки актив/фон", Fmt.bytes(ns))
        s.put("apps_${key}_unresolved", "Не розпізнано програм (UID)", "$unresCount, ${Fmt.bytes(unresBytes)}")
        // Takes the first 15 sorted entries, so a zero-total entry among them leaves fewer than 15
        // lines.
        for ((uid, a) in sorted.take(15)) {
            if (a[0] <= 0) continue
            s.put("top_${key}_$uid", uidName(uid) ?: "UID $uid", "${Fmt.bytes(a[0])} · фон ${Fmt.bytes(a[2])}")
        }
    }

    /** Перший пакет для UID (інакше null). */
    private fun uidPkg(uid: Int): String? = ctx.packageManager.getPackagesForUid(uid)?.firstOrNull()

    /** Чи належить UID системі: UID < 10000, без пакета або системний пакет. */
    private fun uidSystem(uid: Int): Boolean {
        // UIDs below 10000, UIDs with no package, and failed lookups all count as system.
        if (uid < Process.FIRST_APPLICATION_UID) return true
        val pkg = uidPkg(uid) ?: return true
        return try { Pkg.isSystem(ctx.packageManager.getApplicationInfo(pkg, 0)) } catch (e: Exception) { true }
    }

    /** Коротка назва для поля label. */
    private fun uidLabel(uid: Int): String = when (uid) {
        // Unlike `uidName`, this uses the real app label from `Pkg.label` unless anonymous, and
        // falls back to a fixed text instead of null.
        0, Process.SYSTEM_UID -> "Система Android"
        NetworkStats.Bucket.UID_REMOVED -> "Видалені програми"
        NetworkStats.Bucket.UID_TETHERING -> "Роздача інтернету"
        else -> {
            val pkgs = ctx.packageManager.getPackagesForUid(uid)
            if (pkgs.isNullOrEmpty()) "Невідома програма"
            else if (namer.anonymous) namer.name(pkgs[0]) else Pkg.label(ctx.packageManager, pkgs[0])
        }
    }

    /** UID → назва для звіту (null, якщо пакетів немає). */
    private fun uidName(uid: Int): String? = when (uid) {
        0 -> "Система (root)"
        Process.SYSTEM_UID -> "Система Android"
        NetworkStats.Bucket.UID_REMOVED -> "Видалені програми"
        NetworkStats.Bucket.UID_TETHERING -> "Роздача інтернету (точка доступу)"
        else -> {
            val pkgs = ctx.packageManager.getPackagesForUid(uid)
            when {
                pkgs.isNullOrEmpty() -> null
                // Several packages share this UID, so the first name is followed by the count of
                // the rest, for example three packages give "name +2".
                pkgs.size == 1 -> namer.name(pkgs[0])
                else -> namer.name(pkgs[0]) + " +${pkgs.size - 1}"
            }
        }
    }
}
