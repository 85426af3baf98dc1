/*
 * Provides the building blocks of the customer screens: Page is the scrolling outer column, Panel
 * a bordered card inside it, and Heading, Value and the two button styles fill the panels. Screens
 * compose these instead of raw Material components, so colours come from AppColors and spacing
 * from the sizes set here.
 */
package app.sytedor.probe.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Сторінка клієнтського екрана: світле тло, прокрутка, відступи між блоками. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // Order matters: the background sits before verticalScroll so it covers the whole screen, and
    // padding comes after it so the 20 dp scrolls with the content instead of shrinking the
    // viewport.
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.Bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Біла картка з тонкою рамкою. */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = AppColors.Card),
        border = BorderStroke(1.dp, AppColors.Line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Rows inside a panel get 16 dp padding and 8 dp gaps, against 20 dp padding and 12 dp
        // gaps between panels on a Page.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Заголовок блоку з позначкою ліворуч (Mark.None — без позначки). */
@Composable
fun Heading(text: String, mark: Mark = Mark.None) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MarkIcon(mark)
        // The spacer is added only when a mark is drawn, so an unmarked heading starts flush with
        // the panel's text.
        if (mark != Mark.None) Spacer(Modifier.width(8.dp))
        Text(text, color = AppColors.Text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
}

/** Рядок «назва — значення»; відсутнє значення показано як «—». */
@Composable
fun Value(label: String, value: String?) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the value leaves, pushing the value to the
        // right edge; a long label wraps rather than squeezing the value.
        Text(label, Modifier.weight(1f), color = AppColors.Body, fontSize = 16.sp)
        Text(value ?: "—", color = AppColors.Text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun MainButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.Blue, contentColor = AppColors.Card),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun SecondButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, AppColors.Border), modifier = Modifier.fillMaxWidth()) {
        Text(text, color = AppColors.Blue, fontSize = 16.sp)
    }
}
