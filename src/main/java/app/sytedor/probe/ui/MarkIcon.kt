/*
 * Draws the round badge used by headings, the legend and USSD replies: the mark picks a sign and a
 * fill colour, and None draws nothing.
 */
package app.sytedor.probe.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Позначка біля рядка звіту: кружок зі знаком; Mark.None не малює нічого. */
@Composable
fun MarkIcon(mark: Mark) {
    // The when has no else, so a new Mark value must be given a sign and colour here before the
    // code compiles.
    val (sign, colour) = when (mark) {
        // Returning here leaves no node behind, which is why Heading adds its spacer only for the
        // other marks.
        Mark.None -> return
        Mark.Check -> "✓" to AppColors.Green
        Mark.Cross -> "✕" to AppColors.Red
        Mark.Warn -> "!" to AppColors.Amber
    }
    Box(Modifier.size(26.dp).clip(CircleShape).background(colour), contentAlignment = Alignment.Center) {
        Text(sign, color = AppColors.Card, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
