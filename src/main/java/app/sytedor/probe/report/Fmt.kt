/*
 * Formats byte counts and epoch-millisecond times as short report strings. Absent or out-of-range
 * input gives null, which Section.put shows as unavailable.
 */
package app.sytedor.probe.report

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    /** Розмір у МБ або ГБ; null для відсутнього чи від'ємного значення. */
    fun bytes(b: Long?): String? {
        if (b == null || b < 0) return null
        val mb = b / (1024.0 * 1024.0)
        // Switches to GB at 1024 MB, so 1536 MiB becomes 1.5 ГБ; Locale.US keeps the dot as the
        // decimal separator.
        return if (mb >= 1024) "%.1f ГБ".format(Locale.US, mb / 1024)
        else "%.0f МБ".format(Locale.US, mb)
    }

    fun date(ms: Long?): String? {
        if (ms == null || ms <= 0) return null
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))
    }

    fun day(ms: Long?): String? {
        if (ms == null || ms <= 0) return null
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
    }
}
