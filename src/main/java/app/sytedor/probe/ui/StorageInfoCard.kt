/*
 * Draws a storage card inside a Column, built only from the Summary given to the constructor. A
 * header row shows free and total sizes. A coloured usage bar, the percent and a warning follow
 * when a percentage exists, then a list of the largest items. Because invoke extends ColumnScope,
 * the card can only be called from within a Column.
 */
package app.sytedor.probe.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Summary

class StorageInfoCard(private val summary: Summary) {

    @Composable
    operator fun ColumnScope.invoke() {
        // A null percentage skips the bar, the percent text and the warning.
        val pct = summary.storageUsedPct
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Пам'ять", Modifier.weight(1f), color = AppColors.Text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // Any size that Fmt.bytes returns as null is shown as a dash.
            Text(
                "вільно ${Fmt.bytes(summary.storageFree) ?: "—"} з ${Fmt.bytes(summary.storageTotal) ?: "—"}",
                color = AppColors.Text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        if (pct != null) {
            // For example, 72 gives orange, 85 or more gives red, and anything below 70 gives
            // green.
            val c = when {
                pct >= 85 -> AppColors.Red
                pct >= 70 -> AppColors.Orange
                else -> AppColors.Green
            }
            Box(modifier = Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(AppColors.Line)) {
                // The fill width is pct/100, so 40 fills 0.4 of the track, and the outer clip
                // rounds both boxes.
                Box(modifier = Modifier.fillMaxWidth(pct / 100f).height(14.dp).background(c))
            }
            Text("Зайнято $pct%", color = AppColors.Muted, fontSize = 16.sp)
            // The warning uses the same 70 cutoff as the orange colour.
            if (pct >= 70) {
                Text(
                    "Коли пам'яті мало, телефон може не оновлюватись і повільніше працювати.",
                    color = AppColors.Muted, fontSize = 16.sp,
                )
            }
        }
        if (summary.topStorage.isNotEmpty()) {
            // The divider appears only when a list follows it.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(AppColors.Line))
            Text("Найбільше займають", color = AppColors.Body, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            summary.topStorage.forEach { AppRow(it) }
        }
    }
}
