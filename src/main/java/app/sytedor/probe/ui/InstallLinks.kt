package app.sytedor.probe.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Market hand-off for an app to install. Products with a known link open
 * their Play Store page directly; anything else becomes a Play Store search
 * scoped to apps, with the web store as a fallback. Failure is swallowed.
 */
object InstallLinks {
    val direct = mapOf(
        "AWAX" to "market://details?id=com.awaxtech.app",
    )

    fun open(ctx: Context, product: String) {
        val primary = direct[product]
            ?: "market://search?q=${Uri.encode(product)}&c=apps"
        val web = "https://play.google.com/store/search?q=${Uri.encode(product)}&c=apps"
        // The market URI is tried first; if no store app handles it, startActivity throws and the
        // web URL is tried.
        for (u in listOf(primary, web)) {
            try {
                // NEW_TASK lets a non-Activity context start the intent.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // Stop after the first launch so both pages never open.
                return
            } catch (_: Exception) {
                /* try next fallback */
            }
        }
    }
}
