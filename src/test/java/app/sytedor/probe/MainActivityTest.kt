/*
 * Drives MainActivity under Robolectric and Compose testing through home, the usage-access gate,
 * progress, the report and the help screens, judging each step by the texts on screen. Usage
 * access is set through Phone before the first click, and the report is awaited with waitForText,
 * since the collection finishes off the main thread.
 */
package app.sytedor.probe

import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sytedor.probe.collect.UssdProbe
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    /**
     * Denial is set explicitly because Robolectric grants usage access by default, and with access
     * the check skips the access screen.
     */
    private fun denyUsageAccess() = Phone(rule.activity).usageAccess(false)

    @Test fun startShowsHome() {
        shows("Smart Doctor")
        shows("Перевірити телефон")
        shows("Як читати звіт")
        shows("Технічний режим")
    }

    @Test fun checkWithUsageAccessGoesThroughProgressToReport() {
        Phone(rule.activity).usageAccess(true)
        // The collection waits on this lock in its ussd section, so Progress stays on screen.
        synchronized(UssdProbe.results) {
            rule.click("Перевірити телефон")
            // Asserted while the lock is still held; once the block ends the collection can finish
            // and the report appears.
            shows("Збираємо дані про телефон…")
        }
        rule.waitForText("Нова перевірка")
        shows("Трафік за 30 днів")
    }

    @Test fun checkWithoutUsageAccessAsksForItInSettings() {
        denyUsageAccess()
        rule.click("Перевірити телефон")
        shows("Доступ до статистики використання")
        rule.click("Відкрити налаштування")
        // Robolectric records started activities instead of launching them, so the intent sent by
        // the settings button can be read back.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:app.sytedor.probe"), intent.data)
    }

    @Test fun accessGoOnRunsTheCheckWithoutAccess() {
        denyUsageAccess()
        rule.click("Перевірити телефон")
        rule.click("Перевірити без доступу")
        rule.waitForText("Нова перевірка")
        rule.onNodeWithText("Потрібен доступ до статистики використання.").assertExists()
    }

    @Test fun accessBackReturnsHome() {
        denyUsageAccess()
        rule.click("Перевірити телефон")
        rule.click("← Назад")
        shows("Перевірити телефон")
        rule.click("Перевірити телефон")
        // The system back must leave the access screen just as its own back button does.
        rule.back()
        shows("Перевірити телефон")
    }

    @Test fun comingBackWithAccessGrantedStartsTheCheck() {
        denyUsageAccess()
        rule.click("Перевірити телефон")
        Phone(rule.activity).usageAccess(true)
        // Moving the activity to STARTED and back to RESUMED imitates returning from settings; the
        // resume alone has to start the check once access is granted.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("Нова перевірка")
    }

    @Test fun keyAndWhyShowTheirTextAndGoBack() {
        rule.click("Як читати звіт")
        listOf("✓", "усе гаразд", "✕", "проблема — варто виправити", "!", "зверніть увагу").forEach { shows(it) }
        rule.click("← Назад")
        shows("Перевірити телефон")
        rule.click("Як читати звіт")
        rule.back()
        shows("Перевірити телефон")
        rule.click("Перевірити телефон")
        rule.waitForText("Нова перевірка")
        rule.click("Чому це важливо")
        shows("Встановлено вручну")
        rule.click("← Назад")
        // Back from the why screen lands on the report again, not on home.
        rule.onNodeWithText("Нова перевірка").assertExists()
    }
}
