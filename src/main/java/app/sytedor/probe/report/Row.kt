package app.sytedor.probe.report

/** Рядок секції для екрана: «мітка: значення»; порожня мітка — вільний рядок. */
data class Row(val label: String, val value: String)
