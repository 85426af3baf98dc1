/*
 * Builds the "battery" section from the sticky ACTION_BATTERY_CHANGED broadcast plus
 * BatteryManager integer properties. Sentinel or missing values are stored as null rather than as
 * raw codes, and integer codes become Ukrainian labels through the private mapping helpers. Full
 * capacity is estimated from the charge counter and the current percentage. State of health is
 * queried only on API 36 and above, with failures reported as text.
 */
package app.sytedor.probe.collect

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import app.sytedor.probe.report.Section

/** Battery figures, including an estimated full capacity. */
object BatteryCollector {

    /**
     * Raw property id passed to getIntProperty, used only when SDK_INT is at least 36.
     */
    private const val PROP_STATE_OF_HEALTH = 10

    fun collect(ctx: Context): Section {
        val s = Section("battery", "Батарея")
        // Registering a null receiver for a sticky broadcast returns the last battery intent
        // without subscribing; null means none was available, and the section then holds only that
        // message.
        val intent = ctx.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        if (intent == null) {
            s.text("Android не віддав дані батареї")
            return s
        }

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level 45 with scale 100 gives 45; level 90 with scale 200 also gives 45, with integer
        // division truncating.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else null
        s.put("level_pct", "Заряд, %", pct)
        s.put("status", "Стан", status(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)))
        s.put(
            "plugged", "Живлення",
            plugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)),
        )
        s.put(
            "health", "Стан за Android",
            health(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)),
        )

        val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // The extra is in tenths of a degree, so 312 becomes 31.2.
        s.put("temp_c", "Температура, °C", if (temp == Int.MIN_VALUE) null else temp / 10.0)
        val volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
        s.put("voltage_mv", "Напруга, мВ", if (volt > 0) volt else null)
        s.put("technology", "Тип", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY))

        // The cycle count extra is read only on API 34 and above; the -1 fallback turns into null
        // through takeIf.
        val cycles = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1)
        } else {
            -1
        }
        s.put("cycle_count", "Цикли заряду", cycles.takeIf { it >= 0 })

        val bm = ctx.getSystemService(BatteryManager::class.java)
        if (bm != null) {
            // BATTERY_PROPERTY_CHARGE_COUNTER is microampere-hours.
            val chargeUah = prop(bm, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            s.raw("charge_counter_uah", chargeUah)
            // For 2,000,000 µAh at 50%, the result is 2000 * 100 / 50 = 4000 mAh; below 20% no
            // estimate is made.
            val estFull = if (chargeUah != null && chargeUah > 0 && pct != null && pct >= 20) {
                (chargeUah / 1000) * 100 / pct
            } else {
                null
            }
            s.put(
                "est_full_mah",
                "Оцінка повної ємності, мА·год (експериментально)",
                estFull,
            )
            s.raw(
                "current_now_ua",
                prop(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
            )
            s.raw(
                "current_avg_ua",
                prop(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE),
            )

            if (Build.VERSION.SDK_INT >= 36) {
                // SecurityException and any other exception become text, so this property can
                // never abort the section.
                val soh = try {
                    prop(bm, PROP_STATE_OF_HEALTH)?.toString() ?: "не віддає"
                } catch (_: SecurityException) {
                    "закрито (потрібен системний дозвіл)"
                } catch (e: Exception) {
                    "помилка: ${e.javaClass.simpleName}"
                }
                s.put("state_of_health", "Знос за Android 16", soh)
            }
        }
        return s
    }

    /**
     * Both Int.MIN_VALUE and 0 map to null, so a zero reading is reported as unavailable, just
     * like the unsupported marker.
     */
    private fun prop(bm: BatteryManager, id: Int): Int? =
        bm.getIntProperty(id).let { if (it == Int.MIN_VALUE || it == 0) null else it }

    private fun status(v: Int) = when (v) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "заряджається"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "розряджається"
        BatteryManager.BATTERY_STATUS_FULL -> "повна"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "не заряджається"
        else -> null
    }

    /**
     * Unknown plug codes stay visible as "інше (code)" instead of null, unlike status and health.
     */
    private fun plugged(v: Int) = when (v) {
        0 -> "від батареї"
        BatteryManager.BATTERY_PLUGGED_AC -> "мережа"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "бездротова"
        else -> "інше ($v)"
    }

    private fun health(v: Int) = when (v) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "добрий"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "перегрів"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "завелика напруга"
        BatteryManager.BATTERY_HEALTH_COLD -> "холодна"
        BatteryManager.BATTERY_HEALTH_DEAD -> "несправна"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "збій"
        else -> null
    }
}
