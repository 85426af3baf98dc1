/*
 * Shows the legend of report marks, one row per Mark except None, pairing the same MarkIcon the
 * report uses with a short meaning, then a back button.
 */
package app.sytedor.probe.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun KeyScreen(onBack: () -> Unit) {
    Page {
        Heading("Як читати звіт")
        // Walks Mark.entries in declaration order, so a new Mark value appears here on its own and
        // takes the else wording until it gets its own case.
        Mark.entries.filter { it != Mark.None }.forEach { mark ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                MarkIcon(mark)
                Spacer(Modifier.width(12.dp))
                Text(
                    when (mark) {
                        Mark.Check -> "усе гаразд"
                        Mark.Cross -> "проблема — варто виправити"
                        else -> "зверніть увагу"
                    },
                    color = AppColors.Body, fontSize = 17.sp,
                )
            }
        }
        SecondButton("← Назад", onBack)
    }
}
