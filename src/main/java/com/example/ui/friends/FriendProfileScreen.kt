// A friend's profile: live profile and flags, Message, rename, pin, mute, block, report and remove.
package com.example.ui.friends

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.FriendRecord
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.AppModalSheet
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ReportReasonFields
import com.example.ui.components.ScreenTopBar
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.components.UserAvatar
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import kotlinx.coroutines.launch

/**
 * Builds the header from `current` and the live profile, then a list of action rows, then up to
 * three sheets, each shown while its own boolean state is true. Pin, mute and block run at once in
 * `scope`. Rename, remove and report first open a sheet, and only that sheet's primary button
 * launches the write. Every helper is given the `current` record captured at the composition that
 * drew the button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendProfileScreen(
    friend: FriendRecord,
    userRepository: UserRepository,
    onBack: () -> Unit,
    onMessage: (String, String) -> Unit,
    onCreateRoom: () -> Unit
) {
    // This scope belongs to the composition, so any write launched from a click is cancelled once
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current

    // Stays null until the profile flow delivers a value. Until then the header falls back to the
    // record's avatar and leaves out the handle line and the bio.
    val liveProfile = remember { mutableStateOf<UserProfile?>(null) }
    // Keyed on the friend's id, so collection restarts when a different friend is passed and stops
    // when the screen leaves composition. `collect` suspends for as long as the flow stays open.
    LaunchedEffect(friend.friendId) {
        userRepository.observeUserProfile(friend.friendId).collect(ProfileCollector(liveProfile))
    }
    // The owner's friend list keeps nickname and flags live; the passed record stands in until
    // it arrives and after the friend is removed.
    val ownerFriends by remember(friend.userId) { userRepository.observeFriends(friend.userId) }.collectAsState(initial = emptyList())
    // The passed record is used whenever the owner's list has no entry with this friendId. For
    // example, with an empty list the flags and nickname shown are exactly the ones passed in.
    val current = ownerFriends.find { it.friendId == friend.friendId } ?: friend
    // Computed from `current` rather than `friend`, so a saved rename shows up here and in the
    // Message, remove and report texts once the owner list re-emits.
    val displayName = current.effectiveDisplayName
    // Read once per composition. A new profile value recomposes the screen, and the new value is
    // then read here.
    val profile = liveProfile.value

    val showRenameDialog = remember { mutableStateOf(false) }
    // Holds the nickname being edited. It is seeded only by the Rename row, not when the sheet is
    // drawn, so typing is not overwritten by recomposition.
    val newNicknameInput = remember { mutableStateOf("") }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    // Null means no reason has been picked yet. The Report row resets it to null each time the
    // sheet is opened.
    val selectedReason = remember { mutableStateOf<String?>(null) }
    val reportNotesInput = remember { mutableStateOf("") }
    // Set to true in the button's click handler before the coroutine starts, so the sheet shows
    // its loading state at once. The state itself is handed to `submitFriendReport`.
    val isSubmittingReport = remember { mutableStateOf(false) }

    // The snackbar host takes its state from the composition local, so it shows whatever that
    // shared host state holds.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar("Profile", onBack) },
        snackbarHost = { ThemedSnackbarHost(hostState = LocalSnackbarHostState.current) }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState())) {
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Picks the avatar URL in order: the live profile's photo if it is not blank, then
                // the record's avatar if it is not blank, else null. Example: profile photo "" and
                // record avatar "a" gives "a". A null profile also falls through to "a".
                UserAvatar(
                    avatarUrl = profile?.effectivePhotoUrl?.ifBlank { null } ?: current.friendAvatar.ifBlank { null },
                    displayName = current.friendName,
                    size = 96.dp
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(displayName, style = MaterialTheme.typography.headlineSmall.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold))
                // The real name is shown only when a nickname is set and differs from it. Example:
                // nickname "Bo" with name "Bob" adds "Name: Bob". A nickname of "Bob" adds
                // nothing.
                if (current.nickname.isNotBlank() && current.nickname != current.friendName) {
                    Text("Name: ${current.friendName}", style = MaterialTheme.typography.bodySmall.copy(color = RonovaTextSecondary))
                }
                // The handle and id line and the bio depend on the live profile, so they appear
                // only once it has arrived.
                if (profile != null) {
                    Text("@${profile.effectiveUsername} • ${profile.effectiveFriendId}", style = MaterialTheme.typography.bodySmall.copy(color = RonovaTextSecondary))
                    if (profile.bio.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(profile.bio, style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextPrimary))
                    }
                }
                // Read from `current`, so the label appears or disappears when the owner's list
                // reports a new block flag.
                if (current.isBlocked) {
                    Text("Blocked", style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold))
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Passes the friend's id and the same name shown in the header.
                Button(
                    onClick = { onMessage(current.friendId, displayName) },
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                ) {
                    Text("Message", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }

            // Reseeds the input with the current nickname on every open. Text left over from an
            // earlier sheet that was dismissed is thrown away, and an empty nickname starts the
            // field empty.
            FriendActionItem("Rename", Icons.Default.Edit, accentColor) {
                newNicknameInput.value = current.nickname
                showRenameDialog.value = true
            }
            // The label follows the live flag. The toggle receives the record as it was at the
            // composition that drew this row.
            FriendActionItem(if (current.isPinned) "Unpin from top" else "Pin to top", Icons.Default.PushPin, accentColor) {
                scope.launch { togglePinned(userRepository, current) }
            }
            FriendActionItem(if (current.isMuted) "Unmute notifications" else "Mute notifications", Icons.Default.NotificationsOff, Color(0xFF6B7280)) {
                scope.launch { toggleMuted(userRepository, current) }
            }
            // Block or unblock is decided inside the click from the captured `current.isBlocked`,
            // matching the label drawn in the same composition.
            FriendActionItem(if (current.isBlocked) "Unblock" else "Block", Icons.Default.Block, MaterialTheme.colorScheme.error) {
                scope.launch { if (current.isBlocked) unblockFriend(userRepository, current) else blockFriend(userRepository, current) }
            }
            // Clears the reason and notes before opening, so each report starts blank.
            FriendActionItem("Report", Icons.Default.Flag, MaterialTheme.colorScheme.error) {
                selectedReason.value = null
                reportNotesInput.value = ""
                showReportDialog.value = true
            }
            // Only opens the confirmation sheet. Nothing is written until its Remove button is
            // pressed.
            FriendActionItem("Remove friend", Icons.Default.Delete, MaterialTheme.colorScheme.error) {
                showDeleteConfirmDialog.value = true
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Dismissing only hides the sheet and writes nothing. Save hands the input and visibility
    // states to `updateFriendNickname` together with the record.
    if (showRenameDialog.value) {
        AppModalSheet(
            onDismissRequest = { showRenameDialog.value = false },
            title = "Rename ${current.friendName}",
            body = "Set a custom nickname for your friend. Only visible to you.",
            primaryButtonText = "Save",
            onPrimaryClick = { scope.launch { updateFriendNickname(userRepository, current, newNicknameInput, showRenameDialog) } },
            cancelButtonText = "Cancel"
        ) {
            // Edits change only the local input state. The value reaches the repository only
            // through Save.
            OutlinedTextField(
                value = newNicknameInput.value,
                onValueChange = { newNicknameInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nickname") },
                singleLine = true
            )
        }
    }

    // The body names the friend by `displayName`. Remove passes `onBack` and the visibility flag
    // to `removeFriend` along with the record.
    if (showDeleteConfirmDialog.value) {
        AppModalSheet(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            title = "Remove friend?",
            body = "Are you sure you want to remove $displayName from your friend list?",
            primaryButtonText = "Remove",
            primaryButtonDanger = true,
            onPrimaryClick = { scope.launch { removeFriend(userRepository, current, displayName, showDeleteConfirmDialog, onBack) } },
            cancelButtonText = "Cancel"
        )
    }

    // `isLoading` is bound to `isSubmittingReport`, so the sheet reflects a submission in
    // progress.
    if (showReportDialog.value) {
        AppModalSheet(
            onDismissRequest = { showReportDialog.value = false },
            title = "Report $displayName",
            primaryButtonText = "Submit report",
            primaryButtonDanger = true,
            isLoading = isSubmittingReport.value,
            onPrimaryClick = {
                isSubmittingReport.value = true
                scope.launch {
                    // The helper gets the reason, notes, visibility and loading states, so
                    // whatever it changes on them drives this sheet directly.
                    submitFriendReport(userRepository, current, displayName, selectedReason, reportNotesInput, showReportDialog, isSubmittingReport)
                }
            },
            cancelButtonText = "Cancel"
        ) {
            // The reason is passed as a value with a setter lambda, while the notes are passed as
            // the state object itself.
            ReportReasonFields(selectedReason.value, { selectedReason.value = it }, reportNotesInput)
        }
    }
}
