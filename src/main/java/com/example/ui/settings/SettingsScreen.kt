// Settings screen: theme mode, accent colour, sounds, connection alerts, navigation entries, sign out and delete account.
package com.example.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FriendRecord
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.ScreenTopBar
import com.example.ui.components.AppModalSheet
import com.example.ui.components.AppSnackbarController
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaAccentColors
import com.example.ui.theme.RonovaDanger
import com.example.ui.theme.parseHexColor
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary
import com.example.ui.util.NotificationSoundManager
import com.example.ui.util.NotificationSounds
import com.example.ui.util.SoundPreviewPlayer
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.launch

/**
 * Shows the settings list and the modal sheets it opens. Each sheet is shown by its own remembered
 * flag or value. Changes are saved through helpers launched in the screen's coroutine scope. Sound
 * choices are staged in selectedSoundKey and applied only by the sheet's Apply button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    userProfile: UserProfile?,
    userRepository: UserRepository,
    premiumFriendsList: List<FriendRecord>,
    onSignOut: () -> Unit,
    onClose: () -> Unit,
    onEditAppearance: () -> Unit,
    onNavigateToBlockList: () -> Unit,
    onNavigateToReportList: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToMyFriends: () -> Unit
) {
    // Used to read stored sound keys and to build the preview player.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current

    val showThemeModeSheet = remember { mutableStateOf(false) }
    val showColorPickerSheet = remember { mutableStateOf(false) }
    // Controls whether the delete confirmation sheet is shown.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Shows loading on the Delete button while the deletion runs.
    val isDeleting = remember { mutableStateOf(false) }
    // "message" or "friend_request" while a sound sheet is open, null otherwise.
    val soundSheetType = remember { mutableStateOf<String?>(null) }
    // Holds the sound picked inside the open sheet. It is copied from the current key when the
    // sheet opens, so Cancel leaves the current key untouched.
    val selectedSoundKey = remember { mutableStateOf("") }
    // The current keys are read from NotificationSoundManager only on first composition. After
    // that they change through applySoundSelection, which receives these states.
    val currentMsgSoundKey = remember { mutableStateOf(NotificationSoundManager.getMessageSound(context)) }
    val currentFriendReqSoundKey = remember { mutableStateOf(NotificationSoundManager.getFriendRequestSound(context)) }
    // Keyed on the stored value, so the local toggle resets whenever the profile's
    // connectionAlerts changes. A null profile or null field defaults to true.
    val connectionAlerts = remember(userProfile?.connectionAlerts) { mutableStateOf(userProfile?.connectionAlerts ?: true) }
    // One preview player is kept for the life of the screen.
    val previewPlayer = remember { SoundPreviewPlayer(context) }

    // Runs once. The PreviewPlayerDisposer it returns is disposed when the screen leaves
    // composition.
    DisposableEffect(Unit) { PreviewPlayerDisposer(previewPlayer) }

    // With no profile or no stored mode, this is "system". It is shown as "System".
    val themeMode = userProfile?.themeMode ?: "system"
    val accentHex = userProfile?.accentColor

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar("Settings", onClose) },
        snackbarHost = { ThemedSnackbarHost(hostState = LocalSnackbarHostState.current) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsSectionTitle("Appearance")
            // replaceFirstChar capitalises the stored mode for display; for example, "dark"
            // becomes "Dark".
            SettingsRow(Icons.Default.DarkMode, "Theme mode", themeMode.replaceFirstChar { it.uppercase() }) {
                showThemeModeSheet.value = true
            }
            // The subtitle is the name of the accent whose hex equals the stored hex, ignoring
            // case. When nothing matches or no colour is stored, it is null and SettingsRow shows
            // no subtitle.
            SettingsRow(Icons.Default.Palette, "Accent color", RonovaAccentColors.find { it.hex.equals(accentHex, ignoreCase = true) }?.name) {
                showColorPickerSheet.value = true
            }
            SettingsRow(Icons.Default.Edit, "Edit appearance", null, onClick = onEditAppearance)

            SettingsSectionTitle("Notifications")
            // The subtitle is the label of the option that NotificationSounds gives for the
            // current key.
            SettingsRow(Icons.Default.MusicNote, "Message sound", NotificationSounds.getOption(currentMsgSoundKey.value).label) {
                selectedSoundKey.value = currentMsgSoundKey.value
                // Setting the type opens the sound sheet; the key was copied on the line above.
                soundSheetType.value = "message"
            }
            SettingsRow(Icons.Default.PersonAdd, "Friend request sound", NotificationSounds.getOption(currentFriendReqSoundKey.value).label) {
                selectedSoundKey.value = currentFriendReqSoundKey.value
                soundSheetType.value = "friend_request"
            }
            // The whole row toggles, so the label and the switch act as one control.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = connectionAlerts.value,
                        role = Role.Switch,
                        onValueChange = { enabled ->
                            connectionAlerts.value = enabled
                            scope.launch { saveConnectionAlerts(userRepository, enabled) }
                        }
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This switch row is built by hand rather than with SettingsRow. The local state
                // is flipped before the save coroutine starts, so the switch moves at once.
                Icon(Icons.Default.Wifi, contentDescription = null, tint = accentColor)
                Spacer(modifier = Modifier.width(16.dp))
                Text("Connection alerts", color = ronovaTextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // With onCheckedChange set to null, the Switch only displays the value. The row's
                // toggleable is the single input handler.
                Switch(checked = connectionAlerts.value, onCheckedChange = null)
            }
            SettingsRow(Icons.Default.Notifications, "Notifications", null, onClick = onNavigateToNotifications)

            SettingsSectionTitle("Privacy")
            SettingsRow(Icons.Default.Block, "Block list", null, onClick = onNavigateToBlockList)
            SettingsRow(Icons.Default.Flag, "Report list", null, onClick = onNavigateToReportList)
            // The subtitle shows the list size; for example, three records read "3 friends".
            SettingsRow(Icons.Default.People, "My friends", "${premiumFriendsList.size} friends", onClick = onNavigateToMyFriends)

            SettingsSectionTitle("Account")
            SettingsRow(Icons.AutoMirrored.Filled.Logout, "Sign out", null, onClick = onSignOut)
            // Passing RonovaDanger also turns the title red, through the check in SettingsRow.
            SettingsRow(Icons.Default.DeleteForever, "Delete account", null, tint = RonovaDanger) {
                showDeleteConfirm.value = true
            }
        }
    }

    if (showThemeModeSheet.value) {
        AppModalSheet(onDismissRequest = { showThemeModeSheet.value = false }, title = "Choose theme mode") {
            // These capitalised names are passed to updateThemeMode as they are. The radio check
            // below ignores case, so a stored "dark" marks "Dark".
            listOf("System", "Light", "Dark").forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            scope.launch {
                                // updateThemeMode hands its failures to the caller.
                                try {
                                    updateThemeMode(userRepository, mode, showThemeModeSheet)
                                } catch (e: Exception) {
                                    // A failure is turned into a user-facing message and shown in
                                    // the app snackbar.
                                    AppSnackbarController.show(e.toUserMessage())
                                }
                            }
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so that the whole row handles the click.
                    RadioButton(selected = themeMode.equals(mode, ignoreCase = true), onClick = null)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(mode, color = ronovaTextPrimary, fontSize = 15.sp)
                }
            }
        }
    }

    if (showColorPickerSheet.value) {
        AppModalSheet(onDismissRequest = { showColorPickerSheet.value = false }, title = "Choose accent color") {
            // chunked(4) splits the colours into rows of four. For example, ten colours give rows
            // of 4, 4 and 2.
            RonovaAccentColors.chunked(4).forEach { rowOptions ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    rowOptions.forEach { option ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { scope.launch { saveAccentColor(userRepository, option, showColorPickerSheet) } }
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier.size(40.dp).clip(CircleShape).background(option.color),
                                contentAlignment = Alignment.Center
                            ) {
                                // A check mark appears on the option whose colour equals the
                                // parsed stored hex.
                                if (parseHexColor(accentHex) == option.color) {
                                    Icon(Icons.Default.Check, contentDescription = null, tint = Color.White)
                                }
                            }
                            Text(option.name, color = ronovaTextSecondary, fontSize = 11.sp)
                        }
                    }
                    // Pads a short last row so its cells keep the same width.
                    repeat(4 - rowOptions.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }

    // Copying the value into a local val allows the smart cast to non-null that is used below.
    val sheetType = soundSheetType.value
    if (sheetType != null) {
        // Any value other than "message" is treated as the friend-request sound sheet.
        val isMsgType = sheetType == "message"
        // Dismissing the sheet stops any preview first, so no sound keeps playing after it closes.
        AppModalSheet(
            onDismissRequest = {
                previewPlayer.stop()
                soundSheetType.value = null
            },
            title = if (isMsgType) "Choose message sound" else "Choose friend request sound",
            primaryButtonText = "Apply",
            onPrimaryClick = {
                scope.launch {
                    // isMsgType decides which of the two current-key states the selection is
                    // written into. soundSheetType is passed so that the helper can change it.
                    applySoundSelection(
                        isMsgType, context, userRepository, previewPlayer, selectedSoundKey,
                        currentMsgSoundKey, currentFriendReqSoundKey, soundSheetType
                    )
                }
            },
            cancelButtonText = "Cancel"
        ) {
            // Tapping a row only changes the staged selection; nothing is saved until Apply.
            NotificationSounds.all.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedSoundKey.value = option.key },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = selectedSoundKey.value == option.key, onClick = null)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(option.label, color = ronovaTextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // isPlaying chooses both the icon and its content description for this row.
                    val isPlaying = previewPlayer.playingKey == option.key
                    // The player is given the whole option to start or stop its preview.
                    IconButton(onClick = { previewPlayer.toggle(option) }) {
                        Icon(
                            if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "Stop preview" else "Play preview",
                            tint = accentColor
                        )
                    }
                }
            }
        }
    }

    if (showDeleteConfirm.value) {
        AppModalSheet(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = "Delete account?",
            body = "Your account and profile are deleted and you are signed out. This cannot be undone.",
            primaryButtonText = "Delete",
            primaryButtonDanger = true,
            isLoading = isDeleting.value,
            onPrimaryClick = {
                isDeleting.value = true
                scope.launch {
                    // isDeleting and the sheet flag are reset only after this call returns.
                    deleteAccountAndSignOut(userRepository, context, onSignOut)
                    isDeleting.value = false
                    showDeleteConfirm.value = false
                }
            },
            cancelButtonText = "Cancel"
        )
    }
}

/**
 * Draws a section header with a faint divider above it.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    // The divider uses onSurfaceVariant at 10% alpha, so it stays faint in both light and dark
    // schemes.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.1f))
    Text(
        title,
        color = ronovaTextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp)
    )
}

/**
 * Draws a full-width clickable row with an icon, a title and an optional subtitle. The default
 * tint is read from LocalAccentColor at the call site.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    tint: Color = LocalAccentColor.current,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title turns red only when the tint is exactly RonovaDanger; any other tint keeps
            // the primary text colour.
            Text(title, color = if (tint == RonovaDanger) RonovaDanger else ronovaTextPrimary, fontSize = 15.sp)
            // A null subtitle leaves out the second line, so the row shows only its title.
            if (subtitle != null) {
                Text(subtitle, color = ronovaTextSecondary, fontSize = 12.sp)
            }
        }
    }
}
