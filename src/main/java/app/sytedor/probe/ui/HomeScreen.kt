/*
 * Shows the start screen: the app title, a line saying nothing is changed, and three full-width
 * buttons, each of which only calls its callback, so where each one leads is decided by the
 * caller.
 */
package app.sytedor.probe.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(onCall: () -> Unit, onKey: () -> Unit, onTech: () -> Unit) {
    Page {
        Text("Smart Doctor", color = AppColors.Text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            "Перевіримо телефон: захист, трафік, пам'ять, батарею та мережу. Нічого не змінюємо — лише дивимось.",
            color = AppColors.Body, fontSize = 17.sp,
        )
        MainButton("Перевірити телефон", onCall)
        SecondButton("Як читати звіт", onKey)
        SecondButton("Технічний режим", onTech)
    }
}
