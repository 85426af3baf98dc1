/*
 * Checks the customer report on a phone prepared through Phone: collected figures, install buttons
 * that open the store, the USSD balance panel, and where the report's buttons and back lead. Usage
 * access is granted before each test, and check() clicks through from home and waits for the
 * report's last button.
 */
package app.sytedor.probe

import android.app.usage.NetworkStats.Bucket
import android.app.usage.StorageStats
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReportScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var phone: Phone

    @Before fun grant() {
        phone = Phone(rule.activity)
        phone.usageAccess(true)
    }

    private fun check() {
        rule.click("Перевірити телефон")
        rule.waitForText("Нова перевірка")
    }

    @Test fun reportShowsTheCollectedPhone() {
        val now = System.currentTimeMillis()
        phone.install("com.awaxtech.app", "AWAX Antivirus", 10100)
        phone.install("com.video.app", "Відеоплеєр", 10101)
        // Expected totals: the video app has 200 + 100 MB foreground and 200 MB in STATE_DEFAULT,
        // 500 МБ; uid 10100 adds 100 МБ in STATE_DEFAULT, so 600 МБ in all and 300 МБ in the
        // background.
        phone.netStats.addBucket(10101, ConnectivityManager.TYPE_MOBILE, Bucket.STATE_FOREGROUND, 200 * MB, 100 * MB, now - 5 * DAY, now - 4 * DAY)
        phone.netStats.addBucket(10101, ConnectivityManager.TYPE_WIFI, Bucket.STATE_DEFAULT, 200 * MB, 0, now - 3 * DAY, now - 2 * DAY)
        phone.netStats.addBucket(10100, ConnectivityManager.TYPE_WIFI, Bucket.STATE_DEFAULT, 100 * MB, 0, now - 3 * DAY, now - 2 * DAY)
        phone.battery(80, 312, BatteryManager.BATTERY_HEALTH_GOOD)
        phone.telephony.setSimOperatorName("Vodafone UA")
        // 16 GB free of 64 GB is 48 GB used, shown as Зайнято 75%.
        phone.storage.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 16 * 1024 * MB, 64 * 1024 * MB)
        // Only codeBytes is set, so the app's storage total is the 700 МБ checked below.
        phone.storage.addStorageStats(StorageManager.UUID_DEFAULT, "com.video.app", Process.myUserHandle(),
            StorageStats().apply { codeBytes = 700 * MB })
        check()
        listOf(
            "Android 15", "Встановлено: AWAX", "Встановити Zillya", "600 МБ", "300 МБ", "Відеоплеєр", "500 МБ",
            "AWAX Antivirus", "100 МБ", "Зайнято 75%", "вільно 16.0 ГБ з 64.0 ГБ", "700 МБ", "80 %", "31.2 °C",
            "добрий", "Vodafone UA",
        ).forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        // The product already found gets no install button.
        rule.onNodeWithText("Встановити AWAX").assertDoesNotExist()
    }

    @Test fun installButtonsOpenTheStore() {
        // Nothing is installed, so no protection is found and every product gets an install
        // button.
        check()
        rule.onNodeWithText("Захисту не знайдено").assertIsDisplayed()
        rule.click("Встановити AWAX")
        val awax = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, awax.action)
        // One product opens its store page by package id, the other a store search by name.
        assertEquals("market://details?id=com.awaxtech.app", awax.dataString)
        rule.click("Встановити Zillya")
        assertEquals("market://search?q=Zillya&c=apps", shadowOf(rule.activity.application).nextStartedActivity.dataString)
    }

    @Test fun balanceButtonShowsTheAmount() {
        // A SIM operator code lets Balance recognise an operator and draw its buttons; only *101#
        // gets a reply.
        phone.telephony.setSimOperator("25501")
        phone.telephony.setUssdReply("*101#", "Ваш баланс:  12,50 грн.\n")
        check()
        rule.click("Баланс (передплата)")
        rule.waitForText("12.50 грн")
        rule.click("Залишок хвилин та інтернету (передплата)")
        // The second code has no reply set, and its failure shows as a cross badge.
        rule.waitForText("✕")
    }

    @Test fun reportButtonsAndBackGoWhereAppSays() {
        check()
        rule.click("Чому це важливо")
        rule.onNodeWithText("Поверх вікон").assertIsDisplayed()
        rule.back()
        rule.click("Технічний режим")
        rule.onNodeWithText("0. Спочатку — ці два доступи").assertIsDisplayed()
        rule.back()
        check()
        rule.click("Нова перевірка")
        rule.onNodeWithText("Перевірити телефон").assertIsDisplayed()
        check()
        rule.back()
        rule.onNodeWithText("Перевірити телефон").assertIsDisplayed()
    }
}
