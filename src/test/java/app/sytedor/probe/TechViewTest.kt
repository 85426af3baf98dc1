/*
 * Exercises the technical mode, opened from home before each test: its access cards, a full
 * diagnostic run, the anonymous run, sharing the report as a JSON file and the USSD card. see
 * scrolls the screen's scrollable list to a text, tap clicks it after that, and collect starts a
 * diagnostic and waits for the share step.
 */
package app.sytedor.probe

import android.Manifest
import android.app.usage.NetworkStats.Bucket
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sytedor.probe.collect.UssdProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class TechViewTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var phone: Phone

    @Before fun openTechView() {
        phone = Phone(rule.activity)
        rule.click("Технічний режим")
    }

    /** Scrolls the view's list to [text]. */
    private fun see(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    private fun tap(text: String) = see(text).also { rule.onNodeWithText(text).performClick() }
    private fun collect() {
        tap("Розпочати діагностику")
        rule.waitForText("2. Поділитися звітом")
    }

    /** Answers the last permission request of the activity as granted. */
    private fun grantRequested(permission: String) {
        // Robolectric records the request instead of showing a dialog, so its permissions and
        // request code can be read back.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Granted in the shadow application before the result callback, so a recheck of the
        // permission inside the callback sees it granted.
        shadowOf(rule.activity.application).grantPermissions(permission)
        @Suppress("DEPRECATION")
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
    }

    @Test fun accessCardsShowStateAndAskForAccess() {
        phone.usageAccess(false)
        // Back to home and in again, so the screen reads the denied usage access afresh.
        rule.back()
        rule.click("Технічний режим")
        // Both access cards, usage statistics and phone, start out not granted.
        assertEquals(2, rule.onAllNodesWithText("⛔ не надано").fetchSemanticsNodes().size)
        tap("Відкрити налаштування")
        val settings = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:app.sytedor.probe"), settings.data)
        tap("Дозволити доступ до телефона")
        grantRequested(Manifest.permission.READ_PHONE_STATE)
        rule.onNodeWithText("✅ надано").assertExists()
        // Once granted, the phone card loses its button.
        rule.onNodeWithText("Дозволити доступ до телефона").assertDoesNotExist()
    }

    @Test fun fullCollectionListsEverySection() {
        val now = System.currentTimeMillis()
        phone.install("com.video.app", "Відеоплеєр", 10101)
        // 300 MB of foreground mobile traffic in the last day feeds the current yyyy-MM month and
        // the 300 МБ · 0 МБ line checked below.
        phone.netStats.addBucket(10101, ConnectivityManager.TYPE_MOBILE, Bucket.STATE_FOREGROUND, 300 * MB, 0, now - DAY, now)
        // The 2048 MB argument is what appears as 2.0 ГБ.
        phone.storage.setExternalStats(300 * MB, 2048 * MB, 10 * MB, 3000 * MB)
        collect()
        listOf("Пристрій", "Батарея", "Мережа та SIM", "Захист", "Трафік", "Пам'ять телефону",
            "Програми (експериментально)", "USSD (тест)", "Сам прототип").forEach { see(it) }
        see(SimpleDateFormat("yyyy-MM", Locale.US).format(Date(now)))
        see("300 МБ · 0 МБ")
        see("Відеоплеєр (com.video.app)")
        see("2.0 ГБ")
    }

    @Test fun anonymousRunHidesNames() {
        phone.install("com.video.app", "Відеоплеєр", 10101, firstInstall = System.currentTimeMillis())
        tap("🔒 Анонімний режим (без IMEI, номерів, ICCID)")
        collect()
        see("Анонімний звіт. Коміть: git add docs/findings")
        see("програма №1")
        rule.onAllNodesWithText("Відеоплеєр", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test fun shareSendsTheReportJson() {
        // Empties FileProvider's static sCache so the provider's paths are read again for this
        // test's application.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        collect()
        tap("Поділитися звітом (JSON)")
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("app.sytedor.probe.files", uri.authority)
        // single() also checks that exactly one report file was written under cacheDir/reports.
        val file = File(rule.activity.cacheDir, "reports").listFiles()!!.single()
        assertEquals("smart-doctor-probe/1", JSONObject(file.readText()).getString("format"))
    }

    @Test fun ussdCardSendsCodesAndTheReplyReachesTheReport() {
        // UssdProbe.results is shared static state, so it is emptied before this test.
        UssdProbe.results.clear()
        // With no recognised operator, every operator's codes are listed, each as label · operator
        // and code.
        see("Оператор: не визначено — показано всі коди")
        tap("Дозволити USSD")
        // USSD needs the phone-call permission, granted here as if the user accepted it.
        grantRequested(Manifest.permission.CALL_PHONE)
        see("Баланс (передплата) · Vodafone*101#")
        see("Баланс · lifecell*111#")
        // The SIM operator is changed while the screen is left and read again on return, after
        // which only that operator's codes remain.
        rule.back()
        phone.telephony.setSimOperator("25503")
        phone.telephony.setUssdReply("*111#", "Баланс 40 грн")
        rule.click("Технічний режим")
        see("Оператор: Київстар")
        rule.onNodeWithText("Баланс (передплата) · Vodafone*101#").assertDoesNotExist()
        tap("Баланс · Київстар*111#")
        rule.waitForText("Баланс 40 грн", substring = true)
        collect()
        // A reply sent before collect appears in the report as the code with its label, followed
        // by the reply text.
        see("*111# (Баланс)")
        see("Баланс 40 грн")
    }
}
