/*
 * Sends a report about the chat recipient, built from the reason, notes and target message id held
 * in Compose state, then closes the report sheet and thanks the user. Errors surface as a snackbar
 * message, and the submitting flag is cleared on every exit.
 */
package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController
import com.example.ui.util.toUserMessage

internal class ReportSubmitter(
    private val userRepository: UserRepository,
    private val recipientId: String,
    private val liveDisplayName: String,
    private val chatId: String,
    private val selectedReasonState: MutableState<String>,
    private val reportNotesState: MutableState<String>,
    private val reportTargetMessageIdState: MutableState<String>,
    private val showReportSheetState: MutableState<Boolean>,
    private val isSubmittingState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
                // Every argument is read from state at call time; notes are trimmed first, so
                // whitespace-only notes go out as an empty string.
                userRepository.submitReport(
                    reportedUid = recipientId,
                    reportedName = liveDisplayName,
                    reason = selectedReasonState.value,
                    notes = reportNotesState.value.trim(),
                    chatId = chatId,
                    messageId = reportTargetMessageIdState.value
                )
                showReportSheetState.value = false
                AppSnackbarController.show("Report submitted. Thank you for keeping Ronova safe.")
        } catch (e: Exception) {
            AppSnackbarController.show(e.toUserMessage())
        } finally {
            // Placed in finally so the flag resets after failures too; this class only sets it to
            // false.
            isSubmittingState.value = false
        }
    }
}
