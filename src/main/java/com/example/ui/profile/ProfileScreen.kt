// Profile screen: the user's own profile, with an edit sheet (name, username, bio, photo from the gallery or camera).
package com.example.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.ui.components.ScreenTopBar
import com.example.ui.components.AppModalSheet
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.components.UserAvatar
import com.example.ui.theme.AlataFontFamily
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaOnline
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch

/**
 * Shows the signed-in user's profile and an edit sheet. Pressing Edit profile copies the stored
 * values into the remembered edit states. The text fields and the photo pickers change those
 * states. Save passes the states to saveProfile, and the sheet's Save button stays disabled while
 * a photo upload runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    userProfile: UserProfile?,
    userRepository: UserRepository,
    activeFriendsCount: Int,
    isOnline: Boolean,
    onEditProfileClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onViewMyFriendsClick: () -> Unit
) {
    // Passed to uploadProfilePhoto along with the picked URI.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // This is read again on each recomposition and is null when no one is signed in. Its uid is
    // used for uploads, and the user object itself goes to saveProfile.
    val currentUser = Firebase.auth.currentUser

    // Controls whether the edit sheet is shown. saveProfile receives this state too, so it can
    // change it.
    val showEditBottomSheet = remember { mutableStateOf(false) }
    val editDisplayName = remember { mutableStateOf("") }
    val editUsername = remember { mutableStateOf("") }
    val editBio = remember { mutableStateOf("") }
    // Holds the photo URL or URI string shown in the sheet's avatar. It is set from the profile
    // when the sheet opens and written by the photo helpers after a pick.
    val editAvatarUri = remember { mutableStateOf("") }
    // Drives the loading state of the sheet's Save button.
    val isSaving = remember { mutableStateOf(false) }
    // While true, Save is disabled and a spinner covers the avatar. It is set true here and passed
    // to the photo helpers, which receive the state itself.
    val isUploadingPhoto = remember { mutableStateOf(false) }

    // The photo picker returns null when the user backs out, so nothing is uploaded then.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts, so Save is disabled at once rather than
            // after the launch.
            isUploadingPhoto.value = true
            scope.launch {
                // An empty string is passed as the uid when there is no current user.
                uploadProfilePhoto(userRepository, currentUser?.uid.orEmpty(), uri, context, editAvatarUri, isUploadingPhoto)
            }
        }
    }
    // TakePicturePreview returns a small Bitmap, or null when the user cancels. processCameraPhoto
    // is called directly on the result, not inside a coroutine.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            isUploadingPhoto.value = true
            processCameraPhoto(bitmap, editAvatarUri, isUploadingPhoto)
        }
    }

    // ifBlank turns a blank name into null so the elvis operator applies. For example, a name of "
    // " is shown as "Ronova User".
    val displayName = userProfile?.displayName?.ifBlank { null } ?: "Ronova User"

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar("Profile", onEditProfileClick) },
        snackbarHost = { ThemedSnackbarHost(hostState = LocalSnackbarHostState.current) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A blank photo URL is passed as null.
            UserAvatar(
                avatarUrl = userProfile?.effectivePhotoUrl?.takeIf { it.isNotBlank() },
                displayName = displayName,
                size = 100.dp,
                showStatus = isOnline
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(displayName, color = ronovaTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = AlataFontFamily)
            // When there is no username, this shows only "@".
            Text("@${userProfile?.effectiveUsername.orEmpty()}", color = ronovaTextSecondary, fontSize = 14.sp)
            Text(
                if (isOnline) "Online" else "Offline",
                color = if (isOnline) RonovaOnline else ronovaTextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileInfoRow("Friend code", userProfile?.effectiveFriendId.orEmpty())
                    ProfileInfoRow("Friends", activeFriendsCount.toString())
                    // The bio line appears only when the bio is neither null nor blank.
                    if (!userProfile?.bio.isNullOrBlank()) {
                        Text(userProfile?.bio.orEmpty(), color = ronovaTextPrimary, fontSize = 14.sp)
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))

            Button(
                onClick = {
                    // The sheet opens with the stored values; nothing is written until Save.
                    editDisplayName.value = userProfile?.displayName.orEmpty()
                    editUsername.value = userProfile?.username.orEmpty()
                    editBio.value = userProfile?.bio.orEmpty()
                    editAvatarUri.value = userProfile?.effectivePhotoUrl.orEmpty()
                    showEditBottomSheet.value = true
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
            ) {
                Text("Edit profile", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(onClick = onViewMyFriendsClick, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(24.dp)) {
                Text("My friends", color = ronovaTextPrimary)
            }
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(onClick = onSettingsClick, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(24.dp)) {
                Text("Settings", color = ronovaTextPrimary)
            }
        }
    }

    // The sheet is composed after the Scaffold, so it is drawn over the screen whenever the flag
    // is true.
    if (showEditBottomSheet.value) {
        AppModalSheet(
            onDismissRequest = { showEditBottomSheet.value = false },
            title = "Edit your profile",
            primaryButtonText = "Save",
            primaryButtonEnabled = !isUploadingPhoto.value,
            isLoading = isSaving.value,
            onPrimaryClick = {
                isSaving.value = true
                scope.launch {
                    // The MutableState holders are passed themselves, not their values. That way
                    // saveProfile reads the edits at call time and can change isSaving and
                    // showEditBottomSheet. isSaving is set true just before the launch.
                    saveProfile(
                        userProfile, currentUser, userProfile?.effectiveFriendId.orEmpty(), userRepository,
                        editDisplayName, editUsername, editBio, editAvatarUri, isSaving, showEditBottomSheet
                    )
                }
            },
            cancelButtonText = "Cancel"
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The preview avatar follows the edited name as it is typed. When that name is
                // blank, it falls back to the name shown on the screen.
                UserAvatar(
                    avatarUrl = editAvatarUri.value.takeIf { it.isNotBlank() },
                    displayName = editDisplayName.value.ifBlank { displayName },
                    size = 88.dp
                )
                // The spinner shares the Box with the avatar, so it is drawn centred over it.
                if (isUploadingPhoto.value) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = accentColor, strokeWidth = 3.dp)
                }
            }
            Row(horizontalArrangement = Arrangement.Center) {
                // ImageOnly limits the system picker to images.
                TextButton(onClick = { galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = accentColor)
                    Text(" Gallery", color = accentColor)
                }
                // TakePicturePreview takes no input, so the launch argument is null.
                TextButton(onClick = { cameraLauncher.launch(null) }) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = accentColor)
                    Text(" Camera", color = accentColor)
                }
            }
            OutlinedTextField(
                value = editDisplayName.value,
                onValueChange = { editDisplayName.value = it },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = editUsername.value,
                onValueChange = { editUsername.value = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // maxLines caps the field's height at three lines; it does not limit how much text can
            // be entered.
            OutlinedTextField(
                value = editBio.value,
                onValueChange = { editBio.value = it },
                label = { Text("Bio") },
                maxLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Shows a label on the left and its value on the right, end-aligned, using SpaceBetween.
 */
@Composable
private fun ProfileInfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ronovaTextSecondary, fontSize = 14.sp)
        Text(value, color = ronovaTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}
