/*
 * Builds the "apps" report section by walking every launcher package from Pkg.launcherPackages,
 * skipping this app itself, packages whose info cannot be read or has no applicationInfo, and
 * system apps. For each remaining app it counts user apps, installs younger than 30 days, installs
 * Pkg.isTrusted rejects, and overlay requests against grants read from AppOps. An app with at
 * least one reason is appended to the "flagged" JSON list and also kept as a name and reason row.
 * Totals are written after the loop, and at most 25 rows become visible entries.
 */
package app.sytedor.probe.collect

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import app.sytedor.probe.report.AppNamer
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Pkg
import app.sytedor.probe.report.Section
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-installed launcher apps and their install source.
 *
 * SYSTEM_ALERT_WINDOW ("display over other apps") is read from AppOps:
 * the permission appearing in requestedPermissions only means the app
 * asked for it; the appop mode is what was actually granted.
 */
class AppsCollector(private val ctx: Context, private val namer: AppNamer) {

    fun collect(): Section {
        val s = Section("apps", "Програми (експериментально)")
        val pm = ctx.packageManager
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        val now = System.currentTimeMillis()

        val launcher = Pkg.launcherPackages(pm)
        // Any exception from the full package query becomes null, which is stored as the visible
        // count instead of aborting the section.
        val visibleAll = try {
            pm.getInstalledPackages(0).size
        } catch (_: Exception) {
            null
        }
        s.put("launcher_count", "Програм з іконкою", launcher.size)
        s.put("visible_count", "Програм видно прототипу всього", visibleAll)

        var user = 0
        var recent = 0
        var notPlay = 0
        var overlayRequested = 0
        var overlayGranted = 0
        var overlayUnknown = 0
        val arr: JSONArray = s.list("flagged")
        val flaggedRows = mutableListOf<Pair<String, String>>()

        for (pkg in launcher) {
            if (pkg == ctx.packageName) continue
            val info = try {
                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
            } catch (_: Exception) {
                continue
            }
            val ai = info.applicationInfo ?: continue
            if (Pkg.isSystem(ai)) continue
            user++
            val installer = Pkg.installer(pm, pkg)
            // Recent means installed less than 30 days ago; installed 29 days ago gives true,
            // exactly 30 days gives false.
            val isRecent = now - info.firstInstallTime < 30 * DateUtils.DAY_IN_MILLIS
            val fromPlay = Pkg.isTrusted(installer, info.firstInstallTime)
            val requested = info.requestedPermissions
                ?.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) == true
            // null means the check itself failed
            val overlay: Boolean? = if (requested) {
                overlayRequested++
                val granted = try {
                    // unsafeCheckOpNoThrow is used from API 29 on, checkOpNoThrow before it; a
                    // null AppOpsManager makes mode null, which compares as not granted rather
                    // than unknown.
                    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ops?.unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkg,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        ops?.checkOpNoThrow(
                            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkg,
                        )
                    }
                    mode == AppOpsManager.MODE_ALLOWED
                } catch (_: Exception) {
                    null
                }
                // Each requesting app lands in exactly one bucket, so overlayRequested equals
                // granted plus unknown plus denied.
                when (granted) {
                    true -> overlayGranted++
                    null -> overlayUnknown++
                    false -> {}
                }
                granted
            } else {
                // Apps that never asked for the overlay also get null, so a null "overlay" in the
                // flagged JSON covers both not requested and check failed.
                null
            }
            if (isRecent) recent++
            if (!fromPlay) notPlay++

            val reasons = buildList {
                if (overlay == true) add("поверх вікон")
                if (!fromPlay) add("встановлено вручну: ${Pkg.installerName(installer)}")
                if (isRecent) add("нова: ${Fmt.day(info.firstInstallTime)}")
            }
            // Flag only what is worth manual review.
            if (reasons.isNotEmpty()) {
                val name = namer.name(pkg)
                // When the namer is anonymous, the installer package is replaced by its display
                // name from Pkg.installerName; otherwise the raw package, or JSON null, is stored.
                arr.put(
                    JSONObject()
                        .put("app", name)
                        .put("overlay", overlay ?: JSONObject.NULL)
                        .put(
                            "installer",
                            if (namer.anonymous) Pkg.installerName(installer)
                            else (installer ?: JSONObject.NULL),
                        )
                        .put("installed", Fmt.day(info.firstInstallTime))
                        .put("recent", isRecent),
                )
                // Reasons are joined with "; ", so an overlay app installed by hand yields one row
                // with two parts.
                flaggedRows.add(name to reasons.joinToString("; "))
            }
        }

        s.put("user_apps", "Встановлені користувачем (з іконкою)", user)
        s.put("recent_30d", "Встановлені за 30 днів", recent)
        s.put("not_from_play", "Встановлено вручну (не з магазину)", notPlay)
        s.put("overlay_requested", "Просять «поверх інших вікон»", overlayRequested)
        s.put("overlay_granted", "Мають дозвіл «поверх інших вікон»", overlayGranted)
        // The unknown count is written only when at least one check failed, so it is absent rather
        // than zero otherwise.
        if (overlayUnknown > 0) {
            s.put("overlay_unknown", "Дозвіл не вдалося перевірити", overlayUnknown)
        }

        if (flaggedRows.isNotEmpty()) {
            s.text("— Варто переглянути вручну —")
            // Only the first 25 rows get keys flag_0 to flag_24; the JSON "flagged" list keeps
            // every flagged app.
            flaggedRows.take(25).forEachIndexed { i, (app, reason) ->
                s.put("flag_$i", app, reason)
            }
        }
        return s
    }
}
