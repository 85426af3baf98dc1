package app.sytedor.probe.report

import org.json.JSONArray
import org.json.JSONObject

/**
 * Секція звіту: рядки для екрана + паралельний блок структурованих даних
 * для JSON.
 */
class Section(val id: String, val title: String) {
    val rows = mutableListOf<Row>()
    val data = JSONObject()

    /** Рядок «мітка: значення»; null автоматично стає "недоступно". */
    fun put(key: String, label: String, value: Any?) {
        rows.add(Row(label, show(value)))
        // JSONObject.put with null removes the key; NULL keeps the key present.
        data.put(key, value ?: JSONObject.NULL)
    }

    /** Дані лише в JSON (без рядка на екрані). */
    fun raw(key: String, value: Any?) { data.put(key, value ?: JSONObject.NULL) }

    /** Вільний рядок. */
    fun text(value: String) { rows.add(Row("", value)) }

    /**
     * Returns the stored array, creating it on first use, so items added to it stay in the data.
     */
    fun list(key: String): JSONArray =
        data.optJSONArray(key) ?: JSONArray().also { data.put(key, it) }

    private fun show(value: Any?): String = when {
        value == null -> "недоступно"
        value is Boolean -> if (value) "так" else "ні"
        else -> value.toString()
    }
}
