/*
 * Sends USSD requests through TelephonyManager, keeps every outcome in the shared results list,
 * and turns that list into a report section. operator() resolves the SIM to one of three operator
 * names, and clientCodes() uses that name to pick entries from codes. send() records each reply or
 * failure as a Result under a lock on results, then hands it to the caller's callback. section()
 * reads a locked copy of results, so it only shows requests whose outcome has already arrived.
 */
package app.sytedor.probe.collect

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import app.sytedor.probe.report.Fmt
import app.sytedor.probe.report.Section
import org.json.JSONObject

/**
 * Надсилання USSD-запитів через TelephonyManager.sendUssdRequest і звіт
 * про отримані відповіді мережі.
 */
object UssdProbe {

    /** USSD-коди українських операторів. */
    val codes = listOf(
        UssdCode("Vodafone", "Баланс (передплата)", "*101#"),
        UssdCode("Vodafone", "Баланс (контракт)", "*110*10#"),
        UssdCode("Vodafone", "Залишок хвилин та інтернету (передплата)", "*101*4#"),
        UssdCode("Vodafone", "Залишок хвилин та інтернету (контракт)", "*110*20#"),
        UssdCode("Vodafone", "Бонусний рахунок", "*101*10#"),
        UssdCode("Vodafone", "Тариф (контракт)", "*110*21#"),
        UssdCode("Київстар", "Баланс", "*111#"),
        UssdCode("Київстар", "Залишок хвилин, ГБ, SMS", "*112#"),
        UssdCode("Київстар", "Тариф", "*100*01*2#"),
        UssdCode("lifecell", "Баланс", "*111#"),
        UssdCode("lifecell", "Залишок хвилин та інтернету", "*121#"),
        UssdCode("lifecell", "Номер і тариф", "*161#"),
    )

    /**
     * Returns null when there is no TelephonyManager or neither lookup matches.
     */
    fun operator(ctx: Context): String? {
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return null
        val numeric = tm.simOperator // MCC+MNC
        // The numeric MCC+MNC lookup is tried first, so "25503" gives "Київстар" whatever the
        // SIM's display name is.
        val byCode = mapOf(
            "25501" to "Vodafone",
            "25503" to "Київстар",
            "25506" to "lifecell",
        )
        byCode[numeric]?.let { return it }
        // The fallback matches substrings of the lowercased name in order, so a name such as
        // "Life:)" becomes "lifecell".
        val name = tm.simOperatorName.orEmpty().lowercase()
        return when {
            name.contains("vodafone") -> "Vodafone"
            name.contains("kyivstar") || name.contains("київстар") -> "Київстар"
            name.contains("life") -> "lifecell"
            else -> null
        }
    }

    /** Показувати лише коди свого оператора: баланс і залишки. */
    fun clientCodes(op: String?): List<UssdCode> {
        // A null or unknown operator gives an empty list, so no codes are offered.
        val balance = when (op) {
            "Vodafone" -> listOf("*101#", "*101*4#")
            "Київстар" -> listOf("*111#", "*112#")
            "lifecell" -> listOf("*111#", "*121#")
            else -> emptyList()
        }
        // The operator check matters because *111# exists for both Київстар and lifecell. The
        // output follows the order of balance, and a code with no entry is dropped.
        return balance.mapNotNull { c -> codes.firstOrNull { it.operator == op && it.code == c } }
    }

    /** Витягнути першу знайдену суму в гривнях з тексту. */
    private val amountRe = Regex("""(-?\d+(?:[.,]\d+)?)\s*(grn|грн|uah)""", RegexOption.IGNORE_CASE)
    /**
     * Only the first match counts, and the sign is kept: "Баланс -12,50 грн" gives "-12.50". Text
     * with no currency word gives null.
     */
    fun amount(text: String): String? = amountRe.find(text)?.groupValues?.get(1)?.replace(',', '.')

    /** Обрізати пробіли в рядках відповіді та прибрати порожні рядки. */
    fun clean(text: String): String {
        // For example, "  a \n\n b " becomes "a\nb".
        return text.lines()
            .map { it.trim() }
            .filter { ln -> ln.isNotEmpty() }
            .joinToString("\n")
    }

    /**
     * ms is a duration on the monotonic clock; at is wall-clock time, used only for display.
     */
    class Result(val code: UssdCode, val ok: Boolean, val text: String, val ms: Long, val at: Long)

    /**
     * Written from USSD callbacks and read by section(), so every access locks on the list itself.
     */
    val results = mutableListOf<Result>()

    /** Асинхронно надіслати USSD і зафіксувати відповідь мережі. */
    fun send(ctx: Context, code: UssdCode, done: (Result) -> Unit) {
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        /**
         * elapsedRealtime keeps the duration correct even if the wall clock changes mid-request.
         */
        val t0 = SystemClock.elapsedRealtime()
        fun finish(ok: Boolean, text: String) {
            val r = Result(code, ok, text, SystemClock.elapsedRealtime() - t0, System.currentTimeMillis())
            synchronized(results) { results += r }
            done(r)
        }
        /**
         * In this branch, and in the catch branches, done runs synchronously on the caller's
         * thread before send returns.
         */
        if (tm == null) {
            finish(false, "TelephonyManager недоступний"); return
        }
        try {
            // Callbacks are posted to the main looper, so in that path done runs on the main
            // thread.
            tm.sendUssdRequest(code.code, object : TelephonyManager.UssdResponseCallback() {
                override fun onReceiveUssdResponse(t: TelephonyManager, request: String, response: CharSequence) {
                    finish(true, response.toString())
                }
                override fun onReceiveUssdResponseFailed(t: TelephonyManager, request: String, failureCode: Int) {
                    finish(false, "оператор/телефон повернув помилку, код $failureCode")
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            // A missing call permission is recorded as a failed Result rather than thrown to the
            // caller.
            finish(false, "немає дозволу «Телефон → дзвінки»")
        } catch (e: Exception) {
            finish(false, "помилка: ${e.javaClass.simpleName}")
        }
    }

    fun section(ctx: Context, anonymous: Boolean): Section {
        val s = Section("ussd", "USSD (тест)")
        s.put("operator", "Оператор SIM", operator(ctx))
        // The copy lets the loop run without holding the lock while callbacks keep appending.
        val snapshot = synchronized(results) { results.toList() }
        if (snapshot.isEmpty()) s.text("Запитів ще не було.")
        else {
            val arr = s.list("requests")
            snapshot.forEachIndexed { i, r ->
                // В анонімному режимі сира відповідь мережі приховується,
                // лишається лише її довжина, успіх/невдача і сам USSD-код.
                val body = if (anonymous) "приховано (анонімний режим), ${r.text.length} символів" else r.text
                arr.put(JSONObject().put("operator", r.code.operator).put("code", r.code.code)
                    .put("ok", r.ok).put("response", body).put("ms", r.ms).put("at", Fmt.date(r.at)))
                // Keys are r_0, r_1 and so on by snapshot position; failed requests get a ❌
                // prefix.
                s.put("r_" + i, "${r.code.code} (${r.code.label})", (if (r.ok) "" else "❌ ") + body)
            }
        }
        return s
    }
}
