/*
 * Renders a Material 3 modal bottom sheet whose column stacks title, body, caller content, primary
 * button and cancel button in that fixed order, each shown only when its inputs are present. The
 * primary button's color is picked once from the danger flag or the theme-provided accent. A
 * loading state disables that button and swaps its label for a spinner. Each optional section
 * brings its own leading spacer, so absent sections leave no gap. The cancel handler defaults to
 * the dismiss callback, so passing only cancel text gives a button that dismisses.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaDanger
import com.example.ui.theme.RonovaTextSecondary

/**
 * Unified bottom sheet wrapper for the whole app.
 *
 * Shows an optional centered title and body, optional custom content, an optional
 * primary button (accent or danger colored, with a loading state) and an optional
 * cancel text button. The sheet uses a transparent scrim.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppModalSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    body: String? = null,
    blursBackground: Boolean = true,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    primaryButtonText: String? = null,
    primaryButtonDanger: Boolean = false,
    primaryButtonEnabled: Boolean = true,
    isLoading: Boolean = false,
    onPrimaryClick: (() -> Unit)? = null,
    cancelButtonText: String? = null,
    onCancelClick: (() -> Unit)? = onDismissRequest,
    content: (@Composable ColumnScope.() -> Unit)? = null
) {
    val accentColor = LocalAccentColor.current
    // The same color fills the enabled container and, at 40% alpha, the disabled one, so a
    // disabled or loading button keeps a faded version of its own hue rather than a theme gray.
    val primaryColor = if (primaryButtonDanger) RonovaDanger else accentColor

    // The default sheet state skips partial expansion, so the sheet opens fully expanded unless a
    // caller passes its own state. The transparent scrim leaves the screen behind undimmed.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        scrimColor = Color.Transparent,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 13.dp)
                    .width(140.dp)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFCCCCCC))
            )
        }
    ) {
        // Navigation-bar and IME insets are applied after the fixed padding, so the buttons stay
        // above the system bar and rise above the keyboard when a field inside content has focus.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Title
            if (!title.isNullOrBlank()) {
                // Blank titles are skipped just like null ones, and isNullOrBlank smart-casts
                // title to a non-null String here.
                Text(
                    text = title,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Body
            if (!body.isNullOrBlank()) {
                // The spacer sits inside the body condition, so a body shown without a title
                // starts with an 8dp gap at the top.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = body,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = RonovaTextSecondary,
                        lineHeight = 20.sp
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Custom dynamic content
            if (content != null) {
                // content runs in this ColumnScope, so it inherits horizontal centering and can
                // use column-scoped modifiers.
                Spacer(modifier = Modifier.height(16.dp))
                content()
            }

            // Primary Button
            if (primaryButtonText != null && onPrimaryClick != null) {
                // Both the text and the click handler must be non-null; text alone shows no
                // button. The check is for null, not blank, so an empty string still produces a
                // button.
                Spacer(modifier = Modifier.height(20.dp))
                // Loading overrides the enabled flag: with primaryButtonEnabled true and isLoading
                // true, enabled is false, which blocks repeated taps while work is pending.
                Button(
                    onClick = onPrimaryClick,
                    enabled = primaryButtonEnabled && !isLoading,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryColor,
                        disabledContainerColor = primaryColor.copy(alpha = 0.4f)
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                ) {
                    if (isLoading) {
                        // The white spinner matches the white label it replaces, and its 2dp
                        // padding keeps it inside the fixed 50dp button height.
                        CircularProgressIndicator(
                            modifier = Modifier.padding(2.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                    } else {
                        Text(
                            text = primaryButtonText,
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }

            // Secondary / Cancel Button
            if (cancelButtonText != null && onCancelClick != null) {
                // Because onCancelClick defaults to onDismissRequest, cancel text alone is enough
                // to show the button; passing null explicitly hides it even when text is given.
                Spacer(modifier = Modifier.height(8.dp))
                // The handler is called directly; sheetState is not animated closed here, so
                // hiding the sheet depends on what the handler does.
                TextButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                ) {
                    Text(
                        text = cancelButtonText,
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = RonovaTextSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }

            // This trailing spacer is always rendered, keeping a bottom margin even when no
            // buttons are shown.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
