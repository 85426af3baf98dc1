package app.sytedor.probe.collect

import android.content.Context

import app.sytedor.probe.report.Pkg

/**
 * Detects our own security products (AWAX / Zillya) installed on the device.
 */
object OurProtection {
    /**
     * Each pair is a display name and the lowercase substring looked for in package names and
     * labels.
     */
    val products = listOf("AWAX" to "awax", "Zillya" to "zillya")

    data class Found(val product: String, val label: String, val pkg: String, val version: String?)

    fun find(ctx: Context): List<Found> {
        val pm = ctx.packageManager
        // If the package query fails, it is treated as no packages, so nothing is found.
        val all = runCatching { pm.getInstalledPackages(0) }.getOrDefault(emptyList())
        return all.flatMap { pi ->
            val pkg = pi.packageName
            val isSys = pi.applicationInfo?.let { Pkg.isSystem(it) } ?: false
            // System packages are only labelled when their package name already matches a product.
            val label = if (isSys) {
                // An empty label never contains a key, so unmatched system packages cannot match
                // by label.
                if (products.any { pkg.lowercase().contains(it.second) }) Pkg.label(pm, pkg) else ""
            } else {
                Pkg.label(pm, pkg)
            }
            // A package matching several keys yields one Found per product.
            products.mapNotNull { (product, key) ->
                if (pkg.lowercase().contains(key) || label.lowercase().contains(key)) {
                    Found(product, label, pkg, pi.versionName)
                } else null
            }
        }
    }
}
