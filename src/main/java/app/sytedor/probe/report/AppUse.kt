package app.sytedor.probe.report

/** Один запис зведення використання за програмою або групою. */
data class AppUse(
    val label: String,
    val bytes: Long,
    val pkg: String? = null,
    val system: Boolean = false,
    val other: Boolean = false,
)
