/*
 * Robolectric tests that pin down the report rules: how sections record values, how bytes, dates
 * and package installers are formatted or judged, and how app names are hidden. Most tests feed
 * small hand-built JSONObject reports into Summary.from and check the totals and rankings it
 * derives. The last two run ReportBuilder.build against the Robolectric context. One makes a
 * collector fail; the other sets a VPN network. Tests that change process-wide state, such as the
 * default time zone, put it back in a finally block so later tests are unaffected.
 */
package app.sytedor.probe.report

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sytedor.probe.MB
import app.sytedor.probe.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class ReportRulesTest {
    /**
     * Robolectric's application context; its package manager and system services are the shadowed
     * ones that the Phone helper and the ConnectivityManager shadow change.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun sectionShowsMissingAndBooleanValuesAndKeepsItsLists() {
        val s = Section("x", "X")
        // A null value must still leave the key in data as an explicit JSON null, while the row
        // shows the "unavailable" text; true and false become the yes/no words rather than
        // "true"/"false".
        s.put("none", "A", null); s.put("yes", "B", true); s.put("no", "C", false)
        assertEquals(listOf("недоступно", "так", "ні"), s.rows.map { it.value })
        assertTrue(s.data.has("none") && s.data.isNull("none"))
        s.list("items").put(1)
        // list() must return the very JSONArray stored in data, so items put into it later appear
        // in the JSON without being written back.
        assertSame(s.data.getJSONArray("items"), s.list("items"))
        assertEquals(1, s.list("items").length())
    }

    @Test fun fmtBytesTurnsToGigabytesAt1024Megabytes() {
        // 1023 MB stays in megabytes because the switch to gigabytes happens only at 1024 MB; 1536
        // MB is 1536 / 1024 = 1.5 GB, printed with one decimal.
        assertEquals("1023 МБ", Fmt.bytes(1023 * MB))
        assertEquals("1.5 ГБ", Fmt.bytes(1536 * MB))
        assertNull(Fmt.bytes(null))
        // A negative byte count is treated as missing, the same as null.
        assertNull(Fmt.bytes(-1))
    }

    @Test fun fmtDatesInTheDefaultZoneAndNoneForMissingTimes() {
        val zone = TimeZone.getDefault()
        // Fixes the zone to UTC so the expected strings do not depend on the machine running the
        // test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("2024-03-05 14:07", Fmt.date(1_709_647_620_000L))
            assertEquals("2024-03-05", Fmt.day(1_709_647_620_000L))
            // A time of zero counts as missing, so it formats to null rather than to a date.
            assertNull(Fmt.date(0))
            assertNull(Fmt.day(null))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun pkgTrustsStoresAndOldAppsWithoutInstaller() {
        val now = System.currentTimeMillis()
        assertTrue(Pkg.isTrusted("com.android.vending", now))
        // With no installer, the outcome depends on the time argument alone: the older value here
        // passes, while the current time in the next line fails.
        assertTrue(Pkg.isTrusted(null, 1_000_000_000_000L))
        assertFalse(Pkg.isTrusted(null, now))
        // An installer that is not a known store is untrusted.
        assertFalse(Pkg.isTrusted("com.some.shop", 0))
        assertEquals("Galaxy Store", Pkg.installerName("com.sec.android.app.samsungapps"))
        assertEquals("невідомо / вручну (APK)", Pkg.installerName(null))
        // An unknown installer package is shown as its own name; only a null installer gets the
        // manual-APK text.
        assertEquals("com.some.shop", Pkg.installerName("com.some.shop"))
    }

    @Test fun pkgCountsUpdatedSystemAppsAsSystem() {
        // An updated system app counts as a system app, even though only FLAG_UPDATED_SYSTEM_APP
        // is set and FLAG_SYSTEM is not.
        assertTrue(Pkg.isSystem(ApplicationInfo().apply { flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP }))
        assertFalse(Pkg.isSystem(ApplicationInfo()))
    }

    @Test fun appNamerNumbersPackagesInFirstSeenOrder() {
        val namer = AppNamer(ctx.packageManager, true)
        // In anonymous mode, numbers are given in first-seen order and kept per package: "b" is №1
        // both times and "a" is №2.
        assertEquals(listOf("програма №1", "програма №2", "програма №1"), listOf("b", "a", "b").map(namer::name))
        Phone(ctx).install("com.video.app", "Відеоплеєр", 10101)
        assertEquals("Відеоплеєр (com.video.app)", AppNamer(ctx.packageManager, false).name("com.video.app"))
    }

    /**
     * Builds one per-app traffic entry with a null package, as the traffic section lists it.
     */
    private fun app(uid: Int, label: String, total: Long, bg: Long = 0) =
        JSONObject().put("uid", uid).put("label", label).put("total", total).put("bg", bg).put("pkg", JSONObject.NULL)

    @Test fun summaryMergesTrafficByUidAndKeepsTopThreePlusTheRest() {
        val traffic = JSONObject().put("usage_access", true)
            .put("apps_mobile", JSONArray().put(app(1, "Браузер", 500, 100)).put(app(2, "Smart Doctor", 900)).put(app(3, "Тиха", 0)))
            .put("apps_wifi", JSONArray().put(app(1, "Браузер Wi-Fi", 100, 50)).put(app(4, "Відео", 300))
                .put(app(5, "Карти", 200)).put(app(6, "Пошта", 50)).put(app(7, "Погода", 25)))
        // Expected totals: uid 1 appears in both lists and merges to 500 + 100 = 600, with
        // background 100 + 50 = 150. "Smart Doctor" (900) is left out, and uid 3 has 0. The others
        // rank 300 and 200, and the rest is 50 + 25 = 75. So traffic30 = 600 + 300 + 200 + 75 =
        // 1175.
        val s = Summary.from(JSONObject().put("traffic", traffic))
        assertEquals(listOf("Браузер" to 600L, "Відео" to 300L, "Карти" to 200L, "Інші витрати трафіку" to 75L),
            s.topTraffic.map { it.label to it.bytes })
        assertTrue(s.topTraffic.last().other)
        assertEquals(1175L, s.traffic30)
        assertEquals(150L, s.trafficBg)
    }

    @Test fun summaryWithoutUsageAccessOrSectionsHasNoValues() {
        // usage_access false must blank the traffic totals even though an app entry with bytes is
        // present.
        val s = Summary.from(JSONObject().put("traffic", JSONObject().put("usage_access", false)
            .put("apps_mobile", JSONArray().put(app(1, "Браузер", 500)))))
        assertNull(s.traffic30)
        assertNull(s.trafficBg)
        assertEquals("", s.deviceTitle)
        // Each value taken from a missing section comes out null, while deviceTitle falls back to
        // an empty string.
        assertEquals(listOf(null, null, null, null, null), listOf(s.android, s.batteryLevel, s.signal, s.storageUsedPct, s.operator))
        assertFalse(s.isProtected)
    }

    @Test fun summaryStorageTopThreeWithoutOwnAppAndUsedPercent() {
        val apps = JSONArray()
        listOf("Smart Doctor" to 900L, "Фото" to 400L, "Ігри" to 300L, "Музика" to 200L, "Нотатки" to 100L)
            .forEach { (label, total) -> apps.put(JSONObject().put("label", label).put("total", total)) }
        // Used percent is (64000 − 16000) / 64000 = 75. "Smart Doctor" is dropped from the storage
        // ranking even though it is the largest, leaving Фото, Ігри and Музика.
        val s = Summary.from(JSONObject()
            .put("storage", JSONObject().put("apps", apps).put("total_bytes", 64_000).put("free_bytes", 16_000))
            .put("protection", JSONObject().put("awax_found", JSONArray().put(JSONObject())).put("zillya_found", JSONArray())))
        assertEquals(listOf("Фото", "Ігри", "Музика"), s.topStorage.map { it.label })
        assertEquals(75, s.storageUsedPct)
        assertTrue(s.isProtected)
        assertFalse(s.isFullyProtected)
    }

    @Test fun buildKeepsTheOtherSectionsWhenACollectorFails() {
        // Throws only when the telephony service is requested, so only the network collector
        // should fail.
        val broken = object : ContextWrapper(ctx) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.TELEPHONY_SERVICE) throw IllegalStateException("no radio") else super.getSystemService(name)
        }
        val json = ReportBuilder.build(broken, false).json
        // The failing section holds the exception's simple class name and message instead of its
        // data.
        assertEquals("IllegalStateException: no radio", json.getJSONObject("network").getString("error"))
        listOf("device", "battery", "protection", "traffic", "storage", "apps", "self")
            .forEach { assertFalse(it, json.getJSONObject(it).has("error")) }
        // Because the network section failed, protection has no VPN flag to receive and stores it
        // as JSON null.
        assertTrue(json.getJSONObject("protection").isNull("vpn_active"))
    }

    @Test fun buildHandsTheNetworksVpnFlagToProtection() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Gives the active network a VPN transport, so the network collector reports a VPN and
        // build should pass that on to protection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val report = ReportBuilder.build(ctx, true)
        assertTrue(report.json.getJSONObject("protection").getBoolean("vpn_active"))
        // The anonymous argument passed to build is carried onto the returned report.
        assertTrue(report.anonymous)
    }
}
