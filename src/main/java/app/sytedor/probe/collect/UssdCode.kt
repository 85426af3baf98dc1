package app.sytedor.probe.collect

/**
 * USSD-код оператора.
 */
data class UssdCode(val operator: String, val label: String, val code: String)
