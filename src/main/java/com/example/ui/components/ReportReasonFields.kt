// The reasons a user can give when reporting someone, as radio rows, with the notes field under them.
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaTextPrimary

/**
 * Fixed order of the radio rows. The matching string itself is what onReasonSelected receives.
 */
private val reportReasons = listOf("Spam", "Harassment", "Inappropriate content", "Fake account", "Other")

/**
 * The caller owns all state. The selection comes in as selectedReason and goes out through
 * onReasonSelected, while notes is written directly on each keystroke. A null or unlisted
 * selectedReason leaves every radio unchecked.
 */
@Composable
fun ReportReasonFields(selectedReason: String?, onReasonSelected: (String) -> Unit, notes: MutableState<String>) {
    reportReasons.forEach { reason ->
        Row(
            modifier = Modifier.fillMaxWidth().selectable(selected = selectedReason == reason, onClick = { onReasonSelected(reason) }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null because the whole row, made selectable above, handles the tap. The
            // button only shows whether the row's reason equals selectedReason.
            RadioButton(selected = selectedReason == reason, onClick = null)
            Text(reason, color = RonovaTextPrimary)
        }
    }
    // Notes take free text here, with no trimming or length limit.
    OutlinedTextField(
        value = notes.value,
        onValueChange = { notes.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Notes (optional)") },
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = LocalAccentColor.current)
    )
}
