/*
 * Gives each package a report label: its app label with the package name, or a numbered
 * placeholder.
 */
package app.sytedor.probe.report

import android.content.pm.PackageManager

/**
 * Підписує пакет читабельно, або анонімно:
 * "програма №3".
 */
class AppNamer(private val pm: PackageManager, val anonymous: Boolean) {
    private val ids = HashMap<String, Int>()

    fun name(pkg: String): String {
        if (!anonymous) return "${Pkg.label(pm, pkg)} ($pkg)"
        // Numbers start at 1 in the order packages are first asked for, and a repeated package
        // keeps its number.
        val n = ids.getOrPut(pkg) { ids.size + 1 }
        return "програма №$n"
    }
}
