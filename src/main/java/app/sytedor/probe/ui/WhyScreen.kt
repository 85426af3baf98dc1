/*
 * Explains the report's warning signs in four titled panels built by Point, then returns through
 * onBack; the last panel names every product in OurProtection.products by the first element of its
 * pair.
 */
package app.sytedor.probe.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.sytedor.probe.collect.OurProtection

@Composable
fun WhyScreen(onBack: () -> Unit) {
    Page {
        Heading("Чому це важливо")
        Point(
            "Поверх вікон",
            "Програма з дозволом «поверх інших вікон» може накрити собою банк чи вікно пароля — так шахраї підміняють екрани.",
        )
        Point(
            "Встановлено вручну",
            "Програми не з магазину (APK із сайтів чи месенджерів) ніхто не перевіряв — саме так найчастіше потрапляють шкідливі.",
        )
        Point(
            "Нові за 30 днів",
            "Перегляньте програми, встановлені останнім часом: чи ставили ви їх самі?",
        )
        Point(
            "Захист",
            "${OurProtection.products.joinToString(" і ") { it.first }} перевіряють програми й файли та попереджають про небезпеку раніше, ніж вона зашкодить.",
        )
        SecondButton("← Назад", onBack)
    }
}

/**
 * Wraps one title and its paragraph in a Panel under an unmarked Heading.
 */
@Composable
private fun Point(title: String, text: String) {
    Panel {
        Heading(title)
        Text(text, color = AppColors.Body, fontSize = 16.sp)
    }
}
