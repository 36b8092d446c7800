package com.example.ui.friends

import androidx.compose.runtime.MutableState
import com.example.data.model.FriendRecord
import com.example.data.repository.UserRepository
import com.example.ui.components.AppSnackbarController

/** Submits a report about the friend, closes the dialog on success and always clears the submitting flag. */
suspend fun submitFriendReport(userRepository: UserRepository, friend: FriendRecord, displayName: String, selectedReason: MutableState<String?>, reportNotesInput: MutableState<String>, showReportDialog: MutableState<Boolean>, isSubmittingReport: MutableState<Boolean>) { try { userRepository.submitReport(friend.friendId, displayName, reason = selectedReason.value, notes = reportNotesInput.value.trim()) ; showReportDialog.value = false ; AppSnackbarController.show("Report submitted. Thank you for keeping Corvella safe.") } catch (e: Exception) { AppSnackbarController.show("Failed to submit report: ${e.message}") } finally { isSubmittingReport.value = false } }
