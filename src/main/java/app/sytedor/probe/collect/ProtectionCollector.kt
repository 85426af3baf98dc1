/*
 * Turns OurProtection.find results into a "protection" Section: an overall installed flag, then
 * for each known product a JSON list of matches and a one-line summary, plus a VPN value passed in
 * by the caller.
 */
package app.sytedor.probe.collect

import android.content.Context

import app.sytedor.probe.report.AppNamer
import app.sytedor.probe.report.Section

import org.json.JSONObject

/**
 * What protection is present: our own AWAX / Zillya if installed, and whether a VPN is on.
 */
class ProtectionCollector(private val ctx: Context, private val namer: AppNamer) {
    fun collect(vpnActive: Any?): Section {
        val s = Section("protection", "Захист")

        val found = OurProtection.find(ctx)
        s.put("protected", "Наш захист встановлено", found.isNotEmpty())
        for ((product, _) in OurProtection.products) {
            val hits = found.filter { it.product == product }
            val arr = s.list("${product.lowercase()}_found")
            // A missing version becomes JSONObject.NULL, so every match object still has a version
            // key.
            for (h in hits) arr.put(JSONObject().put("label", h.label).put("pkg", h.pkg).put("version", h.version ?: JSONObject.NULL))
            // An empty match list gives "не встановлено"; a match without version reads like
            // "Label (pkg) v?".
            s.put(product.lowercase(), product, if (hits.isEmpty()) "не встановлено" else hits.joinToString { "${it.label} (${it.pkg}) v${it.version ?: "?"}" })
        }

        // Stored exactly as given, so it can be true, false or null.
        s.put("vpn_active", "VPN зараз увімкнено", vpnActive)
        return s
    }
}
