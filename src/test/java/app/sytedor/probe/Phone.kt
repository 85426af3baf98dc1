/*
 * Prepares the simulated phone for tests: Phone sets usage access, installed packages and the
 * battery broadcast through Robolectric shadows, and exposes the telephony, storage and
 * network-stats shadows under the types UssdStub, StorageStub and NetworkStatsStub. Top-level
 * helpers add byte and day units and AppRule extensions for waiting, clicking and system back.
 */
package app.sytedor.probe

import android.app.AppOpsManager
import android.app.usage.NetworkStatsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.os.Process
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.NetworkStatsStub
import stubs.StorageStub
import stubs.UssdStub

/** The phone a test runs on, set through Robolectric's shadows and the stand-ins of stubs/. */
class Phone(private val ctx: Context) {
    private val pm = shadowOf(ctx.packageManager)
    /**
     * These are getters, so each use extracts the shadow of the current system service.
     */
    val telephony: UssdStub get() = Shadow.extract(ctx.getSystemService(TelephonyManager::class.java))
    val storage: StorageStub get() = Shadow.extract(ctx.getSystemService(StorageStatsManager::class.java))
    val netStats: NetworkStatsStub get() = Shadow.extract(ctx.getSystemService(NetworkStatsManager::class.java))

    /** Robolectric grants usage access unless a test takes it away. */
    fun usageAccess(granted: Boolean) = shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

    /** An app with a launcher icon. */
    fun install(
        pkg: String, label: String, uid: Int, installer: String? = null, firstInstall: Long = 0L,
        flags: Int = 0, permissions: Array<String>? = null, launcher: Boolean = true,
    ) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; firstInstallTime = firstInstall; requestedPermissions = permissions; versionName = "2.1"
            applicationInfo = ApplicationInfo().also {
                it.packageName = pkg; it.uid = uid; it.nonLocalizedLabel = label; it.flags = flags
            }
        })
        // Maps the uid back to the package; traffic buckets are keyed by uid, and one with no
        // package, such as 10999 in the tests, is reported as not recognised.
        pm.setPackagesForUid(uid, pkg)
        // With no installer the package has no install source, which the apps collector counts as
        // not from Play.
        if (installer != null) pm.setInstallSourceInfo(pkg, installer, installer)
        // Adds a MAIN/LAUNCHER activity named after the package plus .Main; launcher = false
        // leaves the package without one.
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.Main" } })
    }

    /**
     * Scale is fixed at 100, so level is a percent; temperature is in tenths of a degree, e.g. 312
     * reads as 31.2 °C.
     */
    fun battery(level: Int, tenthsC: Int, health: Int) {
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_HEALTH, health))
    }
}

const val MB = 1024L * 1024L
/**
 * One day in milliseconds, for dating traffic buckets relative to now.
 */
const val DAY = 86_400_000L

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits for a collection that runs off the main thread to show [text]. */
fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** The system back, once the last click has been drawn. */
fun AppRule.back() {
    waitForIdle()
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
}
