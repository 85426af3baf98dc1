/*
 * Turns a collected Summary into the customer report: panels for protection, 30-day traffic,
 * storage, battery and network, an optional USSD balance panel, then buttons for a new check and
 * the technical mode. All figures come from the Summary except the balance, whose replies arrive
 * later through UssdProbe callbacks and live in remembered state.
 */
package app.sytedor.probe.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sytedor.probe.collect.OurProtection
import app.sytedor.probe.collect.UssdCode
import app.sytedor.probe.collect.UssdProbe
import app.sytedor.probe.report.AppUse
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Summary

@Composable
fun ReportScreen(s: Summary, onWhy: () -> Unit, onNew: () -> Unit, onTech: () -> Unit) {
    val ctx = LocalContext.current
    Page {
        Text(s.deviceTitle, color = AppColors.Text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Android ${s.android ?: "—"}", color = AppColors.Muted, fontSize = 16.sp)

        Panel {
            // Check when isFullyProtected, Warn when only isProtected holds, Cross when neither
            // does.
            Heading("Захист", if (s.isFullyProtected) Mark.Check else if (s.isProtected) Mark.Warn else Mark.Cross)
            Text(
                if (s.isProtected) "Встановлено: ${s.protectedBy.joinToString()}" else "Захисту не знайдено",
                color = AppColors.Body, fontSize = 16.sp,
            )
            // One install button per OurProtection.products entry whose name, the pair's first
            // element, is not in protectedBy: with one product found only the other is offered,
            // and with none found all of them are.
            OurProtection.products.filter { it.first !in s.protectedBy }.forEach { (product, _) ->
                MainButton("Встановити $product") { InstallLinks.open(ctx, product) }
            }
            SecondButton("Чому це важливо", onWhy)
        }

        Panel {
            // Without usage access the heading gets a warning mark and a hint replaces the
            // figures; with access the heading stays unmarked.
            Heading("Трафік за 30 днів", if (s.usageAccess) Mark.None else Mark.Warn)
            if (!s.usageAccess) {
                Text("Потрібен доступ до статистики використання.", color = AppColors.Muted, fontSize = 16.sp)
            } else {
                Value("Усього", Fmt.bytes(s.traffic30))
                Value("У фоні", Fmt.bytes(s.trafficBg))
                s.topTraffic.forEach { AppRow(it) }
            }
        }

        Panel { with(StorageInfoCard(s)) { invoke() } }

        Panel {
            Heading("Батарея")
            Value("Заряд", s.batteryLevel?.let { "$it %" })
            Value("Температура", s.batteryTemp?.let { "$it °C" })
            Value("Стан", s.batteryHealth)
        }

        Panel {
            Heading("Мережа")
            Value("Через", s.networkVia)
            Value("Мобільна мережа", s.networkType)
            Value("Сигнал", s.signal?.let { "$it з 4" })
            Value("Оператор", s.operator)
        }

        // Balance draws nothing when no operator is recognised, so this panel can be absent.
        Balance()

        MainButton("Нова перевірка", onNew)
        SecondButton("Технічний режим", onTech)
    }
}

/** Баланс свого оператора через USSD; відповідь — під кнопкою її коду. */
@Composable
private fun Balance() {
    val ctx = LocalContext.current
    // The operator is looked up once and kept by remember; a null result ends the composable
    // before any panel is drawn.
    val op = remember { UssdProbe.operator(ctx) } ?: return
    // Each callback replaces the map with a copy plus the new pair, which triggers recomposition;
    // a second reply for the same code overwrites the first.
    var replies by remember { mutableStateOf<Map<UssdCode, UssdProbe.Result>>(emptyMap()) }
    Panel {
        Heading("Баланс · $op")
        UssdProbe.clientCodes(op).forEach { code ->
            SecondButton(code.label) { UssdProbe.send(ctx, code) { r -> replies = replies + (code to r) } }
            replies[code]?.let { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MarkIcon(if (r.ok) Mark.None else Mark.Cross)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        UssdProbe.amount(r.text)?.let { "$it грн" } ?: UssdProbe.clean(r.text),
                        color = AppColors.Text, fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

/** Програма та її обсяг; системні та рядок «інші» — приглушеним кольором. */
@Composable
fun AppRow(a: AppUse) {
    // System apps and the grouped other row are muted; only the other row is also italic.
    val colour = if (a.system || a.other) AppColors.Muted else AppColors.Text
    val style = if (a.other) FontStyle.Italic else FontStyle.Normal
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(a.label, Modifier.weight(1f), color = colour, fontSize = 16.sp, fontStyle = style)
        Text(Fmt.bytes(a.bytes) ?: "—", color = colour, fontSize = 16.sp, fontStyle = style)
    }
}
