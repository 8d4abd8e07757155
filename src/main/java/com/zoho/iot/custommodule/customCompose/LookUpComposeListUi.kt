/*
 * A row composable for one lookup result, in which the first case-insensitive match of the search
 * text is bolded.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zoho.iot.custommodule.custommodulemodel.LookUpObject

// One lookup row: the record name, with the part that matches searchText in bold.
@Composable
fun LookUpComposeListUi(
	data: LookUpObject,
	selected: Boolean,
	searchText: String,
	onClick: (Boolean) -> Unit
) {
	// indexOf finds only the first match and ignores case. Blank search text gives -1, so nothing
	// is bolded. For example, "plant" in "Chennai Plant" gives 8.
	val start = if (searchText.isBlank()) -1 else data.name.indexOf(searchText, ignoreCase = true)
	val name = buildAnnotatedString {
		append(data.name)
		// The span runs from start to start + searchText.length. With "plant", that covers indices
		// 8 to 13, the whole word "Plant".
		if (start >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, start + searchText.length)
	}
	// selectable reports !selected, so tapping a row that is already selected passes false to
	// onClick.
	Row(
		modifier = Modifier
			.selectable(selected = selected, onClick = { onClick(!selected) })
			.fillMaxWidth()
			.padding(horizontal = 16.dp, vertical = 4.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Text(text = name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
		// onClick is null, so the radio button takes no taps of its own and the row handles them.
		RadioButton(selected = selected, onClick = null)
	}
}
