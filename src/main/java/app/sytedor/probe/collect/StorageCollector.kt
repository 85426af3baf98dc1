/*
 * Builds the "storage" report section for the phone's internal storage. Total and free bytes from
 * StorageStatsManager, plus raw StatFs values for the data directory, are always written. The
 * per-user breakdown, media sizes and per-package sizes are added only when the manager exists and
 * usage access is granted; otherwise a hint is added and the section returns early. Each query
 * runs inside runCatching, so one failing call only records an error entry or drops one package.
 */
package app.sytedor.probe.collect

import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager

import app.sytedor.probe.report.AppNamer
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Perms
import app.sytedor.probe.report.Pkg
import app.sytedor.probe.report.Section

import org.json.JSONObject

/**
 * Пам'ять телефону за 2 рівні:
 *  • ЗАВЖДИ: загальний обсяг / вільно (stats менеджер, а також сирі дані StatFs).
 *  • З “Доступ до статистики використання”: розподіл — програми / дані / кеш,
 *    фото / відео / аудіо, та ТОП програм за розміром (+кеш кожної).
 */
class StorageCollector(private val ctx: Context, private val namer: AppNamer) {

    fun collect(): Section {
        val s = Section("storage", "Пам'ять телефону")
        val ssm = ctx.getSystemService(StorageStatsManager::class.java)
        val total = runCatching { ssm?.getTotalBytes(StorageManager.UUID_DEFAULT) }.getOrNull()
        val free  = runCatching { ssm?.getFreeBytes(StorageManager.UUID_DEFAULT) }.getOrNull()
        s.put("total", "Всього", Fmt.bytes(total))
        s.put("free", "Вільно", Fmt.bytes(free))
        if (total != null && free != null && total > 0) {
            // Integer percentage, truncated: total 64 GB with 16 GB free gives 48 * 100 / 64 = 75.
            // The total > 0 check keeps the division from hitting zero.
            s.put("used_pct", "Зайнято, %", ((total - free) * 100 / total).toInt())
        }
        s.raw("total_bytes", total); s.raw("free_bytes", free)

        // резерв/перевірка без статистики
        val fs = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        s.raw("statfs_total_bytes", fs?.totalBytes); s.raw("statfs_free_bytes", fs?.availableBytes)

        // Without usage access no per-user or per-package query is attempted, so the section holds
        // only the totals, the raw values and this hint.
        if (ssm == null || !Perms.hasUsageAccess(ctx)) {
            s.text("Розподіл за програмами та фото/відео — після доступу до статистики використання.")
            return s
        }

        // Every later query is scoped to the calling process's user, so other users on the device
        // are not counted.
        val user = Process.myUserHandle()

        // === системний розподіл (для поточного користувача) ===
        runCatching {
            @Suppress("DEPRECATION")
            val st = ssm.queryStatsForUser(StorageManager.UUID_DEFAULT, user)
            s.put("apps_bytes", "Програми", Fmt.bytes(st.appBytes))
            s.put("data_bytes", "Дані програм", Fmt.bytes(st.dataBytes))
            s.put("cache_bytes", "Кеш програм", Fmt.bytes(st.cacheBytes))
        }.onFailure { s.put("user_stats_error", "Програми: помилка", it.javaClass.simpleName) }

        // === медіа: фото / відео / аудіо ===
        runCatching {
            val x = ssm.queryExternalStatsForUser(StorageManager.UUID_DEFAULT, user)
            s.put("images", "Фото", Fmt.bytes(x.imageBytes))
            s.put("video",  "Відео", Fmt.bytes(x.videoBytes))
            s.put("audio",  "Аудіо", Fmt.bytes(x.audioBytes))
            s.put("external_total", "Файли користувача разом", Fmt.bytes(x.totalBytes))
        }.onFailure { s.put("media_error", "Фото/відео: помилка", it.javaClass.simpleName) }

        // === ТОП програм за розміром (+ кеш) ===
        val pm = ctx.packageManager
        // Only packages from Pkg.launcherPackages are measured. A package whose query throws is
        // dropped by mapNotNull rather than listed with a zero size.
        val rows = Pkg.launcherPackages(pm).mapNotNull { pkg ->
            runCatching {
                @Suppress("DEPRECATION")
                val a = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, user)
                // Data already includes the cache: 50 MB app + 20 MB data (5 MB of it cache) gives
                // 70 MB. Index 0 holds this total and index 1 holds the cache.
                val t = a.appBytes + a.dataBytes
                pkg to longArrayOf(t, a.cacheBytes)
            }.getOrNull()
        }
        val arr = s.list("apps")
        s.text("— Найбільші програми —")
        // The sort is descending by the combined total at index 0, so the "apps" array and the top
        // lines share one order.
        val sorted = rows.sortedByDescending { it.second[0] }
        sorted.forEach { (pkg, n) ->
            arr.put(JSONObject()
                .put("app", namer.name(pkg))
                .put("label", if (namer.anonymous) namer.name(pkg) else Pkg.label(pm, pkg))
                .put("pkg", pkg).put("system", isSys(pm, pkg))
                .put("total", n[0]).put("cache", n[1]))
        }
        // Only the ten largest become display lines, while the "apps" array keeps every measured
        // package. With fewer than ten rows, take returns all of them.
        sorted.take(10).forEachIndexed { i, (pkg, n) ->
            s.put("top_$i", namer.name(pkg), Fmt.bytes(n[0]) + " · кеш " + Fmt.bytes(n[1]))
        }
        return s
    }

    /**
     * Any exception from the lookup, such as an unknown package, makes the package count as
     * non-system.
     */
    private fun isSys(pm: PackageManager, pkg: String) = try {
        Pkg.isSystem(pm.getApplicationInfo(pkg, 0))
    } catch (_: Exception) { false }
}
