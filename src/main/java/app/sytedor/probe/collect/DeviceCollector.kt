/*
 * Builds the "device" section from static Build fields, ActivityManager memory info, the thermal
 * status on API 29 and above, uptime, and this app's own installer. Memory is stored both
 * formatted by Fmt.bytes and as raw byte counts. A missing ActivityManager skips every memory
 * entry, while a missing PowerManager stores a null thermal status.
 */
package app.sytedor.probe.collect

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.DateUtils
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Pkg
import app.sytedor.probe.report.Section

object DeviceCollector {

    @Suppress("KotlinConstantConditions")
    fun collect(ctx: Context): Section {
        val s = Section("device", "Пристрій")

        s.put("manufacturer", "Виробник", Build.MANUFACTURER)
        s.put("model", "Модель", Build.MODEL)
        s.put("device", "Код пристрою", Build.DEVICE)
        s.put("android", "Android", Build.VERSION.RELEASE)
        s.put("sdk", "Рівень API", Build.VERSION.SDK_INT)
        s.put("security_patch", "Патч безпеки", Build.VERSION.SECURITY_PATCH)
        s.raw("build_display", Build.DISPLAY)

        val am = ctx.getSystemService(ActivityManager::class.java)
        if (am != null) {
            val mi = ActivityManager.MemoryInfo()
            // getMemoryInfo fills mi in place, so it must run before any of its fields are read.
            am.getMemoryInfo(mi)
            s.put("ram_total", "Оперативна пам'ять", Fmt.bytes(mi.totalMem))
            s.put("ram_avail", "Вільно оперативної", Fmt.bytes(mi.availMem))
            s.put("ram_low", "Система вважає, що ОЗП мало", mi.lowMemory)
            s.raw("ram_total_bytes", mi.totalMem)
            s.raw("ram_avail_bytes", mi.availMem)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pm = ctx.getSystemService(PowerManager::class.java)
            s.put(
                "thermal_status",
                "Тепловий стан (0 = норма)",
                pm?.currentThermalStatus,
            )
        }

        // Hours since boot, truncated by integer division, so 5,400,000 ms gives 1.
        s.put(
            "uptime_hours", "Годин без перезавантаження",
            SystemClock.elapsedRealtime() / DateUtils.HOUR_IN_MILLIS,
        )

        // The installer of this app is stored both as a readable name and, in raw form, as the
        // package itself.
        val inst = Pkg.installer(ctx.packageManager, ctx.packageName)
        s.put("self_installer", "Прототип встановлено через", Pkg.installerName(inst))
        s.raw("self_installer_pkg", inst)
        return s
    }
}
