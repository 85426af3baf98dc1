/*
 * Asks for usage-statistics access before a check; the screen holds no state and only passes each
 * button press to the caller's callback.
 */
package app.sytedor.probe.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun AccessScreen(onGrant: () -> Unit, onReady: () -> Unit, onBack: () -> Unit) {
    Page {
        Heading("Доступ до статистики використання")
        Text(
            "Щоб показати, скільки трафіку й пам'яті забирає кожна програма, Android просить окремий доступ. Ми лише читаємо ці цифри.",
            color = AppColors.Body, fontSize = 17.sp,
        )
        Text(
            "У налаштуваннях увімкніть доступ для «Smart Doctor» і поверніться сюди — перевірка почнеться сама.",
            color = AppColors.Muted, fontSize = 16.sp,
        )
        MainButton("Відкрити налаштування", onGrant)
        // Lets the check run without access; the report then shows a warning and a hint in place
        // of the traffic figures.
        SecondButton("Перевірити без доступу", onReady)
        SecondButton("← Назад", onBack)
    }
}
