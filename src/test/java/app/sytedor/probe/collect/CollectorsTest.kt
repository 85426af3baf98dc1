/*
 * Calls each collector directly on a Robolectric application context prepared through Phone and
 * checks the JSON data or rows it returns. Apps, traffic, storage and protection collectors take
 * an AppNamer whose anonymous flag replaces app names with numbered ones. The USSD tests cover
 * operator detection, client codes, reading amounts and the anonymised section, and empty the
 * shared UssdProbe.results around their use.
 */
package app.sytedor.probe.collect

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.NetworkStats.Bucket
import android.app.usage.StorageStats
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Process
import android.os.storage.StorageManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sytedor.probe.MB
import app.sytedor.probe.Phone
import app.sytedor.probe.report.AppNamer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class CollectorsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val phone = Phone(ctx)
    private fun namer(anonymous: Boolean = false) = AppNamer(ctx.packageManager, anonymous)

    @Test fun batteryPercentTenthsOfADegreeAndCapacityEstimate() {
        phone.battery(50, 312, BatteryManager.BATTERY_HEALTH_GOOD)
        // The charge counter is in µAh: 2 000 000 µAh is 2000 mAh at 50 %, so the full estimate is
        // 2000 / 0.5 = 4000 mAh.
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        val d = BatteryCollector.collect(ctx).data
        assertEquals(50, d.getInt("level_pct"))
        assertEquals(31.2, d.getDouble("temp_c"), 0.0)
        assertEquals(4000, d.getInt("est_full_mah"))
    }

    @Test fun batteryBelowTwentyPercentHasNoEstimate() {
        phone.battery(10, 300, BatteryManager.BATTERY_HEALTH_GOOD)
        // The collector gives no estimate below 20 %, so est_full_mah stays null at 10 %.
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 400_000)
        assertTrue(BatteryCollector.collect(ctx).data.isNull("est_full_mah"))
    }

    @Test fun batteryWithoutTheIntentSaysSo() {
        // No battery broadcast is sent here, so the collector returns one row saying Android gave
        // no battery data.
        assertEquals("Android не віддав дані батареї", BatteryCollector.collect(ctx).rows.single().value)
    }

    @Test fun networkWithoutActiveNetworkIsNotConnected() {
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val d = NetworkCollector.collect(ctx).data
        assertFalse(d.getBoolean("connected"))
        assertFalse(d.has("transport"))
    }

    @Test fun networkListsTransportsAndVpn() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val d = NetworkCollector.collect(ctx).data
        assertEquals("Wi-Fi, VPN", d.getString("transport"))
        assertTrue(d.getBoolean("vpn_active"))
    }

    @Test fun networkReadsTheRadioOnlyWithThePhonePermission() {
        phone.telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        // Without READ_PHONE_STATE the key is left out, not written as null; after the grant LTE
        // reads as 4G.
        assertFalse(NetworkCollector.collect(ctx).data.has("data_network_type"))
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("4G", NetworkCollector.collect(ctx).data.getString("data_network_type"))
    }

    @Test fun appsSkipSystemAndOwnAndFlagOverlayManualAndRecent() {
        val now = System.currentTimeMillis()
        // The app's own package and the FLAG_SYSTEM package are left out, so the bank and risk
        // apps are the two user apps.
        phone.install(ctx.packageName, "Smart Doctor", Process.myUid(), firstInstall = now)
        phone.install("com.android.camera", "Камера", 1047, flags = ApplicationInfo.FLAG_SYSTEM, firstInstall = now)
        // Installed by the Play Store package, so only the risk app, with no installer, counts as
        // not from Play.
        phone.install("com.bank.app", "Банк", 10102, installer = "com.android.vending")
        phone.install("com.risk.app", "Ризик", 10103, firstInstall = now, permissions = arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW))
        // The overlay permission is both requested and allowed through AppOps, giving 1 each for
        // overlay_requested and overlay_granted.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 10103, "com.risk.app", AppOpsManager.MODE_ALLOWED)
        val d = AppsCollector(ctx, namer()).collect().data
        // recent_30d is 1 although three packages have firstInstall = now, because own and system
        // packages are skipped; the bank app's firstInstall of 0 lies far outside 30 days.
        assertEquals(listOf(2, 1, 1, 1, 1), listOf("user_apps", "recent_30d", "not_from_play", "overlay_requested", "overlay_granted").map(d::getInt))
        val flagged = d.getJSONArray("flagged")
        assertEquals(1, flagged.length())
        assertEquals("Ризик (com.risk.app)", flagged.getJSONObject(0).getString("app"))
        assertTrue(flagged.getJSONObject(0).getBoolean("overlay"))
        // A missing installer is JSON null here, while anonymous mode writes a readable phrase
        // instead.
        assertTrue(flagged.getJSONObject(0).isNull("installer"))
    }

    @Test fun appsInAnonymousModeNameTheInstallerOnly() {
        phone.install("com.risk.app", "Ризик", 10103, firstInstall = System.currentTimeMillis())
        val app = AppsCollector(ctx, namer(true)).collect().data.getJSONArray("flagged").getJSONObject(0)
        assertEquals("програма №1", app.getString("app"))
        assertEquals("невідомо / вручну (APK)", app.getString("installer"))
    }

    @Test fun trafficWithoutUsageAccessRunsNoQueries() {
        phone.usageAccess(false)
        val d = TrafficCollector(ctx, namer()).collect().data
        // Only the usage_access key is present, showing that no stats query ran.
        assertEquals(listOf("usage_access"), d.keys().asSequence().toList())
    }

    @Test fun trafficSumsMonthsAndAppsByStateAndCountsUnknownUids() {
        val now = System.currentTimeMillis()
        phone.install("com.video.app", "Відео", 10101)
        // Bucket states traced: 100 MB in STATE_FOREGROUND counts as fg and 40 + 10 MB in
        // STATE_DEFAULT as bg, giving total 150, fg 100, bg 50 and no_state 0.
        phone.netStats.addBucket(10101, ConnectivityManager.TYPE_MOBILE, Bucket.STATE_FOREGROUND, 100 * MB, 0, now - 1000, now)
        phone.netStats.addBucket(10101, ConnectivityManager.TYPE_MOBILE, Bucket.STATE_DEFAULT, 40 * MB, 10 * MB, now - 1000, now)
        // This uid has no package, and its STATE_ALL traffic has no fg/bg split, so its 30 MB
        // shows both in the unresolved count 1, 30 МБ and as no-state traffic.
        phone.netStats.addBucket(10999, ConnectivityManager.TYPE_MOBILE, Bucket.STATE_ALL, 30 * MB, 0, now - 1000, now)
        val d = TrafficCollector(ctx, namer()).collect().data
        val months = d.getJSONArray("months")
        // Thirteen month rows with the current month first; its mobile total is 100 + 40 + 10 + 30
        // = 180 MB, with both byte counts of each bucket included.
        assertEquals(13, months.length())
        assertEquals(SimpleDateFormat("yyyy-MM", Locale.US).format(Date(now)), months.getJSONObject(0).getString("month"))
        assertEquals(180 * MB, months.getJSONObject(0).getLong("mobile"))
        val video = d.getJSONArray("apps_mobile").getJSONObject(0)
        assertEquals(listOf(150 * MB, 100 * MB, 50 * MB, 0L), listOf("total", "fg", "bg", "no_state").map(video::getLong))
        assertEquals("не розпізнано", d.getJSONArray("apps_mobile").getJSONObject(1).getString("app"))
        assertEquals("1, 30 МБ", d.getString("apps_mobile_unresolved"))
        assertEquals("30 МБ", d.getString("apps_mobile_nostate"))
    }

    @Test fun storageWithoutUsageAccessStopsAfterTheTotals() {
        phone.usageAccess(false)
        // 16 000 free of 64 000 MB is 48 000 used, 75 %; without usage access the per-app split is
        // skipped and the last row says so.
        phone.storage.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 16_000 * MB, 64_000 * MB)
        val s = StorageCollector(ctx, namer()).collect()
        assertEquals(75, s.data.getInt("used_pct"))
        assertFalse(s.data.has("apps"))
        assertTrue(s.rows.last().value.startsWith("Розподіл за програмами"))
    }

    @Test fun storageAppTotalCountsTheCacheOnceInsideData() {
        phone.install("com.video.app", "Відеоплеєр", 10101)
        phone.storage.addStorageStats(StorageManager.UUID_DEFAULT, "com.video.app", Process.myUserHandle(),
            StorageStats().apply { codeBytes = 50 * MB; dataBytes = 20 * MB; cacheBytes = 5 * MB })
        val app = StorageCollector(ctx, namer()).collect().data.getJSONArray("apps").getJSONObject(0)
        assertEquals(70 * MB, app.getLong("total"))
        assertEquals(5 * MB, app.getLong("cache"))
    }

    @Test fun protectionMatchesPackageNamesAndLabelsButNotSystemLabels() {
        // The first product is matched by its package name and the second by its user-app label; a
        // system app labelled with that product is ignored, but a system package whose name
        // contains it still matches.
        phone.install("com.awaxtech.app", "Антивірус", 10100)
        phone.install("com.example.guard", "Zillya Antivirus", 10104)
        phone.install("com.android.service", "Zillya Service", 1050, flags = ApplicationInfo.FLAG_SYSTEM)
        phone.install("ua.zillya.preload", "Захист", 1051, flags = ApplicationInfo.FLAG_SYSTEM)
        val d = ProtectionCollector(ctx, namer()).collect(true).data
        assertEquals(listOf("com.awaxtech.app"), pkgs(d, "awax_found"))
        assertEquals(listOf("com.example.guard", "ua.zillya.preload"), pkgs(d, "zillya_found").sorted())
        assertTrue(d.getBoolean("vpn_active"))
    }

    private fun pkgs(d: JSONObject, key: String) = d.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("pkg") } }

    @Test fun ussdOperatorByCodeThenByName() {
        // The SIM operator code is tried first; with an unknown code the operator name is matched,
        // and an unknown name gives null.
        phone.telephony.setSimOperator("25506")
        assertEquals("lifecell", UssdProbe.operator(ctx))
        phone.telephony.setSimOperator("26201")
        phone.telephony.setSimOperatorName("Kyivstar")
        assertEquals("Київстар", UssdProbe.operator(ctx))
        phone.telephony.setSimOperatorName("Orange")
        assertNull(UssdProbe.operator(ctx))
    }

    @Test fun ussdClientCodesAreTheOperatorsOwn() {
        assertEquals(listOf("lifecell*111#", "lifecell*121#"), UssdProbe.clientCodes("lifecell").map { it.operator + it.code })
        assertEquals(emptyList<UssdCode>(), UssdProbe.clientCodes(null))
    }

    @Test fun ussdAmountAndCleanReadTheReply() {
        // The first number followed by грн is taken with its sign, and its decimal comma becomes a
        // dot; a number without грн gives null.
        assertEquals("-3.5", UssdProbe.amount("Борг -3,5 грн, бонус 12 грн"))
        assertNull(UssdProbe.amount("Баланс 12"))
        assertEquals("Баланс\n12 грн", UssdProbe.clean("  Баланс \n\n 12 грн \n"))
    }

    @Test fun ussdSectionHidesRepliesInAnonymousMode() {
        UssdProbe.results.clear()
        assertEquals("Запитів ще не було.", UssdProbe.section(ctx, false).rows.last().value)
        // In anonymous mode the reply is replaced by its length: Баланс 5 грн has 12 characters.
        UssdProbe.results += UssdProbe.Result(UssdProbe.codes[0], true, "Баланс 5 грн", 10, 1)
        val request = UssdProbe.section(ctx, true).data.getJSONArray("requests").getJSONObject(0)
        assertEquals("приховано (анонімний режим), 12 символів", request.getString("response"))
        // Emptied again so the added result does not leak into other tests.
        UssdProbe.results.clear()
    }
}
