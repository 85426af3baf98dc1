/*
 * Runs the collectors in a fixed order, each wrapped in an error guard, then adds self-measured
 * time and traffic and merges all section data into one JSON object. The order matters because the
 * protection section reads vpn_active from the network section. Every collector gets the same
 * AppNamer, so anonymous numbers stay consistent across sections. share writes that JSON to the
 * cache and opens a chooser.
 */
package app.sytedor.probe.report

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.os.SystemClock
import androidx.core.content.FileProvider
import app.sytedor.probe.collect.AppsCollector
import app.sytedor.probe.collect.BatteryCollector
import app.sytedor.probe.collect.DeviceCollector
import app.sytedor.probe.collect.NetworkCollector
import app.sytedor.probe.collect.ProtectionCollector
import app.sytedor.probe.collect.StorageCollector
import app.sytedor.probe.collect.TrafficCollector
import app.sytedor.probe.collect.UssdProbe
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportBuilder {

    fun build(ctx: Context, anonymous: Boolean): Report {
        val t0 = SystemClock.elapsedRealtime()
        val uid = android.os.Process.myUid()
        // Received plus sent bytes for this UID since boot. The difference from the later reading
        // is the traffic used while collecting.
        val traffic0 = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)

        val namer = AppNamer(ctx.packageManager, anonymous)
        val sections = mutableListOf<Section>()

        sections.add(safe("device", "Пристрій") { DeviceCollector.collect(ctx) })
        sections.add(safe("battery", "Батарея") { BatteryCollector.collect(ctx) })
        // Kept in a variable because the protection section reads it next.
        val networkSection = safe("network", "Мережа та SIM") { NetworkCollector.collect(ctx) }
        sections.add(networkSection)

        sections.add(safe("protection", "Захист") {
            // JSON NULL becomes Kotlin null. If the network section failed, it holds only an error
            // key, so opt also yields null.
            val vpnActive = networkSection.data.opt("vpn_active").let {
                if (it == JSONObject.NULL) null else it
            }
            ProtectionCollector(ctx, namer).collect(vpnActive)
        })
        sections.add(safe("traffic", "Трафік") { TrafficCollector(ctx, namer).collect() })
        sections.add(safe("storage", "Пам'ять телефону") { StorageCollector(ctx, namer).collect() })
        sections.add(safe("apps", "Програми (експериментально)") { AppsCollector(ctx, namer).collect() })
        sections.add(safe("ussd", "USSD (тест)") { UssdProbe.section(ctx, anonymous) })

        // ── Self-check: телеметрія самого пробника ──
        val collectMs = SystemClock.elapsedRealtime() - t0
        val traffic1 = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
        sections.add(Section("self", "Сам прототип").apply {
            put("collect_ms", "Збір звіту, мс", collectMs)
            // Shows the total since boot; the amount used during collection goes only to JSON. A
            // negative total, as when the stats are unsupported, shows as unavailable.
            put("own_traffic", "Власний трафік прототипу з запуску телефону",
                Fmt.bytes(traffic1))
            raw("own_traffic_during_collect", traffic1 - traffic0)
        })

        // ── Єдиний JSON-об'єкт ──
        val json = JSONObject()
        json.put("format", "smart-doctor-probe/1")
        json.put("created", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()))
        json.put("app_version", "0.2.0-probe")
        json.put("build", "2")
        json.put("anonymous", anonymous)
        // Each section's data goes under its id, so ids must be unique or a later section
        // overwrites an earlier one.
        sections.forEach { json.put(it.id, it.data) }

        return Report(sections, json)
    }

    /** Виконує збір секції; при помилці повертає секцію з описом помилки. */
    private fun safe(id: String, title: String, block: () -> Section): Section =
        runCatching { block() }.getOrElse {
            // A failed section keeps its id and title, so the report still has its slot, filled
            // with the exception class and message.
            Section(id, title).apply {
                put("error", "Помилка збору", "${it.javaClass.simpleName}: ${it.message}")
            }
        }

    /** Зберігає JSON у cache/reports і відкриває системний діалог поширення. */
    fun share(ctx: Context, report: Report) {
        val dir = File(ctx.cacheDir, "reports").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
        // The stamp has only minute resolution, so two shares within the same minute overwrite the
        // same file.
        val file = File(dir, "smart-doctor-probe-$stamp.json")
        file.writeText(report.json.toString(2))

        // The authority must match a FileProvider declared with that name, and the provider's
        // paths must cover the reports directory.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK allows starting the chooser from a context that is not an activity.
        ctx.startActivity(
            Intent.createChooser(send, "Поділитися звітом").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
