/*
 * Shows a spinner and a waiting line while data is collected; it takes no callbacks, so leaving it
 * is up to the caller.
 */
package app.sytedor.probe.ui

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun ProgressScreen() {
    Page {
        CircularProgressIndicator(color = AppColors.Blue)
        Text("Збираємо дані про телефон…", color = AppColors.Text, fontSize = 18.sp)
    }
}
