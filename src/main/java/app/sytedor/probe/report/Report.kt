package app.sytedor.probe.report

import org.json.JSONObject

/** Повний звіт: секції для екрана і їхні дані в JSON. */
class Report(val sections: List<Section>, val json: JSONObject) {
    /** Прапорець, який ReportBuilder.build записує в JSON. */
    val anonymous: Boolean get() = json.optBoolean("anonymous")
}
