/*
 * Drives the diagnostics flow in Compose, using `screen` as a small state machine that decides
 * which screen is shown and `summary` to hold the last result. `diagnose` moves through Progress
 * and then Report. It runs `ReportBuilder.build` off the main thread and assigns `summary` before
 * switching screens. `resumeTick` is an int state changed by the host; effects keyed on it re-read
 * permissions after the user returns from system settings. `ProbeScreen` is the technical view,
 * which lists raw report sections using `AccessCard` and `SectionCard`, and `UssdCard` sends
 * operator codes and lists their replies.
 */
package app.sytedor.probe

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.sytedor.probe.collect.UssdProbe
import app.sytedor.probe.report.Perms
import app.sytedor.probe.report.Report
import app.sytedor.probe.report.ReportBuilder
import app.sytedor.probe.report.Section
import app.sytedor.probe.report.Summary
import app.sytedor.probe.ui.AccessScreen
import app.sytedor.probe.ui.HomeScreen
import app.sytedor.probe.ui.KeyScreen
import app.sytedor.probe.ui.ProgressScreen
import app.sytedor.probe.ui.ReportScreen
import app.sytedor.probe.ui.WhyScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher activity: shows `App` and bumps `resumeTick` on every resume, so that App's effects
 * re-read the permissions when the user comes back from system settings.
 */
class MainActivity : ComponentActivity() {
  private val resumeTick = mutableIntStateOf(0)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { App(resumeTick) }
  }

  override fun onResume() {
    super.onResume()
    resumeTick.intValue++
  }
}

/**
 * Builds a snapshot of both permissions rather than observing them, so it must be called again
 * whenever they may have changed (resume tick, permission dialog result).
 */
private fun readAccess(ctx: Context): Access =
  Access(usage = Perms.hasUsageAccess(ctx), phone = Perms.hasPhone(ctx))

/**
 * Launches a system screen from a plain Context, which is why the NEW_TASK flag is added. With
 * `withPackage`, it first tries an intent carrying this app's package URI so settings can open the
 * app's own entry. If that throws, it retries the bare action, and a second failure is swallowed,
 * so the button does nothing.
 */
private fun open(ctx: Context, action: String, withPackage: Boolean = false) {
  val base = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  try {
    // `Intent(base)` copies action and flags, leaving `base` without data so the fallback can
    // reuse it.
    if (withPackage) ctx.startActivity(Intent(base).setData(Uri.parse("package:${ctx.packageName}")))
    else ctx.startActivity(base)
  } catch (e: Exception) {
    try { ctx.startActivity(base) } catch (e2: Exception) { }
  }
}

/**
 * Top-level screen switcher; every callback only reassigns `screen`, and recomposition picks the
 * matching branch below.
 */
@Composable
fun App(resumeTick: MutableIntState) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  var screen by remember { mutableStateOf(Screen.Home) }
  var summary by remember { mutableStateOf<Summary?>(null) }

  // Progress is set before launching, so the progress screen shows and back is disabled while
  // collection runs. `summary` is assigned before `screen` becomes Report because the Report
  // branch sends the user Home when `summary` is null. The job lives in the composition's scope
  // and is cancelled if App leaves composition.
  fun diagnose() {
    screen = Screen.Progress
    scope.launch {
      val r = withContext(Dispatchers.IO) { ReportBuilder.build(ctx, false) }
      summary = Summary.from(r.json)
      screen = Screen.Report
    }
  }

  // Also runs on first composition, but screen is then Home, so nothing happens; diagnosis
  // auto-starts only when the user came back to the Access screen with usage access now granted.
  LaunchedEffect(resumeTick.intValue) {
    if (screen == Screen.Access && Perms.hasUsageAccess(ctx)) diagnose()
  }

  // Disabled on Home so the system handles back, and on Progress so a running collection cannot be
  // abandoned; Why returns to Report, every other screen to Home.
  BackHandler(enabled = screen != Screen.Home && screen != Screen.Progress) {
    screen = if (screen == Screen.Why) Screen.Report else Screen.Home
  }

  when (screen) {
    // `onCall` diagnoses straight away only when usage access is already granted, otherwise it
    // routes through the Access screen first.
    Screen.Home -> HomeScreen(
      onCall = { if (Perms.hasUsageAccess(ctx)) diagnose() else screen = Screen.Access },
      onKey = { screen = Screen.Key },
      onTech = { screen = Screen.Tech },
    )
    // `onGrant` only opens settings, and the resume-tick effect above continues the flow on
    // return; `onReady` starts diagnosis without checking access.
    Screen.Access -> AccessScreen(
      onGrant = { open(ctx, Settings.ACTION_USAGE_ACCESS_SETTINGS, withPackage = true) },
      onReady = { diagnose() },
      onBack = { screen = Screen.Home },
    )
    Screen.Progress -> ProgressScreen()
    // Guard for a Report screen without data: writing `screen` during composition triggers another
    // pass that shows Home.
    Screen.Report -> {
      val s = summary
      if (s == null) screen = Screen.Home
      else ReportScreen(s, onWhy = { screen = Screen.Why }, onNew = { screen = Screen.Home }, onTech = { screen = Screen.Tech })
    }
    Screen.Why -> WhyScreen(onBack = { screen = Screen.Report })
    Screen.Key -> KeyScreen(onBack = { screen = Screen.Home })
    // Passes `resumeTick` so the technical view also refreshes its permission status on return.
    Screen.Tech -> ProbeScreen(resumeTick, onBack = { screen = Screen.Home })
  }
}

/**
 * Keeps its own `report`, separate from App's `summary`. `busy` blocks a second run while one is
 * in flight, and `access` is re-read on each resume tick and after the phone-permission dialog.
 */
@Composable
private fun ProbeScreen(resumeTick: MutableIntState, onBack: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  var access by remember { mutableStateOf(readAccess(ctx)) }
  var report by remember { mutableStateOf<Report?>(null) }
  var busy by remember { mutableStateOf(false) }
  var anonymous by remember { mutableStateOf(false) }

  LaunchedEffect(resumeTick.intValue) { access = readAccess(ctx) }

  // The granted flag in the result is ignored; both permissions are re-read so the cards reflect
  // the real state.
  val phoneLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { access = readAccess(ctx) }

  Scaffold { pad ->
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(pad),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item {
        OutlinedButton(onClick = onBack) { Text("← Назад") }
      }
      item {
        Text("0. Спочатку — ці два доступи", style = MaterialTheme.typography.titleMedium)
      }
      item {
        AccessCard(
          title = "Доступ до статистики застосунків",
          granted = access.usage,
          hint = "Потрібен для крос-доказу «чорного сміття» і окремих перевірок.",
          button = "Відкрити налаштування",
          onClick = { open(ctx, Settings.ACTION_USAGE_ACCESS_SETTINGS, withPackage = true) },
        )
      }
      item {
        AccessCard(
          title = "Доступ до стану телефона (READ_PHONE_STATE)",
          granted = access.phone,
          hint = "Потрібен, щоб побачити дані SIM. Номер не збираємо — лише статус та оператора.",
          button = "Дозволити доступ до телефона",
          onClick = { phoneLauncher.launch(Manifest.permission.READ_PHONE_STATE) },
        )
      }
      item { Text("1. Повний збір", style = MaterialTheme.typography.titleMedium) }
      item {
        Text(
          "Нічого не запускаємо: збираємо стан і доступне за замовчуванням, кожен блок — ізольовано (помилка не скасує інші). Далі — обстеження.",
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      item { OutlinedButton(onClick = { anonymous = !anonymous }) { Text("🔒 Анонімний режим (без IMEI, номерів, ICCID)") } }
      item {
        // `busy` is set synchronously before launching, so a quick second tap sees the button
        // disabled and cannot start a parallel collection.
        Button(
          enabled = !busy,
          onClick = {
            busy = true
            scope.launch {
              val r = withContext(Dispatchers.IO) { ReportBuilder.build(ctx, anonymous) }
              report = r
              busy = false
            }
          },
        ) { Text(if (busy) "Збираємо…" else "Розпочати діагностику") }
      }
      // Sections appear only after a run completes; the bold headline depends on the `anonymous`
      // flag stored in the report.
      report?.let { r ->
        item { Text(if (r.anonymous) "Анонімний звіт. Коміть: git add docs/findings" else "Повний звіт — лише на твоїй Pixel. Анонімний: в меню вгорі.", fontWeight = FontWeight.Bold) }
        item { Text("2. Поділитися звітом", style = MaterialTheme.typography.titleMedium) }
        item { Button(onClick = { ReportBuilder.share(ctx, r) }) { Text("Поділитися звітом (JSON)") } }
        // Section ids serve as LazyColumn keys, so they must be unique within a report, or
        // LazyColumn throws on duplicate keys.
        items(r.sections, key = { it.id }) { section -> SectionCard(section) }
      }
      item { UssdCard() }
    }
  }
}

/**
 * Shows status and hint always; the action button appears only while access is not granted.
 */
@Composable
private fun AccessCard(title: String, granted: Boolean, hint: String, button: String, onClick: () -> Unit) {
  Card {
    Column(Modifier.padding(16.dp)) {
      Text(title, style = MaterialTheme.typography.titleMedium)
      Text(if (granted) "✅ надано" else "⛔ не надано", fontWeight = FontWeight.Medium)
      Text(hint, style = MaterialTheme.typography.bodyMedium)
      if (!granted) {
        Spacer(Modifier.height(8.dp))
        Button(onClick = onClick) { Text(button) }
      }
    }
  }
}

/**
 * A row with an empty label is rendered as a standalone paragraph; other rows split the width
 * evenly between label and value.
 */
@Composable
private fun SectionCard(section: Section) {
  Card {
    Column(Modifier.padding(16.dp)) {
      Text(section.title, style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      section.rows.forEach { row ->
        if (row.label.isEmpty()) {
          Text(row.value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 4.dp))
        } else {
          Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(row.label, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(row.value, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
          }
        }
      }
    }
  }
}

/**
 * CALL_PHONE is checked once when the card is created, then updated from the dialog result. The
 * operator is detected once and remembered; when it is null, every code is listed. `waiting` holds
 * the key of the pending request and disables all buttons, so only one code is in flight at a
 * time.
 */
@Composable
private fun UssdCard() {
  val ctx = LocalContext.current
  var allowed by remember { mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) }
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
  val op = remember { UssdProbe.operator(ctx) }
  val codes = UssdProbe.codes.filter { op == null || it.operator == op }
  var waiting by remember { mutableStateOf<String?>(null) }
  var answers by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

  Card {
    Column(Modifier.padding(16.dp)) {
      Text("3. Баланс через USSD (тест, необов'язково)", style = MaterialTheme.typography.titleMedium)
      Text("Оператор: ${op ?: "не визначено — показано всі коди"}", fontWeight = FontWeight.Medium)
      Text(
        "Надсилає код оператору й показує його відповідь як є. Безкоштовно. Відповідь потрапляє у звіт (в анонімному режимі — ні).",
        style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(Modifier.height(8.dp))
      if (!allowed) {
        Button(onClick = { launcher.launch(Manifest.permission.CALL_PHONE) }) { Text("Дозволити USSD") }
      } else {
        codes.forEach { code ->
          val key = "${code.operator}${code.code}"
          OutlinedButton(
            enabled = waiting == null,
            onClick = {
              waiting = key
              UssdProbe.send(ctx, code) { r ->
                answers = answers + (key to ("${if (r.ok) "" else "❌ "}${r.text} (${r.ms} мс)"))
                // Clearing `waiting` re-enables every button once the reply callback has run.
                waiting = null
              }
            },
            modifier = Modifier.fillMaxWidth(),
          ) { Text("${code.label} · ${code.operator}${code.code}${if (waiting == key) " … чекаємо…" else ""}") }
          // Each answer is shown directly under the button that produced it.
          answers[key]?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp)) }
        }
      }
    }
  }
}
