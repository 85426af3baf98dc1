package app.sytedor.probe.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared colour palette: a light surface with white cards and thin borders,
 * plus accent colours for the diagnostic states.
 */
object AppColors {
    /**
     * Hex values are 0xAARRGGBB; the leading FF keeps every colour fully opaque, matching
     * Color.White.
     */
    val Bg        = Color(0xFFF4F6FA)
    val Card      = Color.White
    val Line      = Color(0xFFE2E8F0)
    val Text      = Color(0xFF0F172A)
    val Muted     = Color(0xFF475569)
    val Body      = Color(0xFF334155)
    val Blue      = Color(0xFF1D4ED8)
    val BlueSoft  = Color(0xFFDBEAFE)
    val Red       = Color(0xFFB91C1C)
    val RedSoft   = Color(0xFFFEE2E2)
    val Green     = Color(0xFF15803D)
    val Orange    = Color(0xFFC2410C)
    val Amber     = Color(0xFFB45309)
    val Border    = Color(0xFFCBD5E1)
}
