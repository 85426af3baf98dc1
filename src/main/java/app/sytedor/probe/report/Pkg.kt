/*
 * Reads package facts from PackageManager for the report: the installer, whether that installer is
 * in a fixed trusted set, system status, which packages show in the launcher, and a display label.
 * Lookups that fail return null or the package name instead of throwing.
 */
package app.sytedor.probe.report

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

object Pkg {
    /** Відомі довірені встановлювачі. */
    private val trustedInstallers = setOf(
        "com.android.vending",            // Google Play
        "com.sec.android.app.samsungapps", // Galaxy Store
        "com.samsung.android.app.omcagent",
        "com.facebook.system",
        "com.xiaomi.market", "com.xiaomi.mipicks",
        "com.huawei.appmarket",
        "com.heytap.market", "com.oppo.market",
    )

    /** Для API 30+ — через InstallSourceInfo. */
    fun installer(pm: PackageManager, pkg: String): String? = try {
        // An unknown package throws here and the catch turns it into null. A null therefore also
        // means the lookup failed, not only a manual install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
    } catch (e: Exception) { null }

    /** Дружня назва для звіту. */
    fun installerName(installer: String?): String = when (installer) {
        "com.android.vending" -> "Google Play"
        "com.sec.android.app.samsungapps" -> "Galaxy Store"
        "com.xiaomi.market", "com.xiaomi.mipicks" -> "Xiaomi GetApps"
        null -> "невідомо / вручну (APK)"
        else -> installer
    }

    fun isPlay(installer: String?) = installer == "com.android.vending"

    /**
     * A null installer counts as trusted only when the first-install time is below the cutoff.
     */
    fun isTrusted(installer: String?, firstInstall: Long): Boolean =
        installer in trustedInstallers ||
            // без встановлювача і встановлені до 2010 року
            (installer == null && firstInstall < 1_262_304_000_000L)

    /**
     * Either flag is enough, so an updated system app still counts as system.
     */
    fun isSystem(ai: ApplicationInfo) =
        ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    /** Пакети, що мають активність у лаунчері. */
    fun launcherPackages(pm: PackageManager): List<String> {
        val q = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // One app can have several launcher activities, so package names are de-duplicated.
        return pm.queryIntentActivities(q, 0).map { it.activityInfo.packageName }.distinct()
    }

    fun label(pm: PackageManager, pkg: String): String = try {
        // Falls back to the raw package name when the package can't be found.
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Exception) { pkg }
}
