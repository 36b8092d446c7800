package com.example.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.UserRepository
import com.example.ui.components.UserAvatar
import com.example.ui.theme.AlataFontFamily
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaBackground
import com.example.ui.theme.RonovaBorder
import com.example.ui.theme.RonovaOnline
import com.example.ui.theme.RonovaSurface
import com.example.ui.theme.RonovaSurfaceSecondary
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.theme.noRippleClickable
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun InitialProfileSetupScreen(
    userRepository: UserRepository,
    onProfileSetupComplete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentUser = Firebase.auth.currentUser
    val accentColor = LocalAccentColor.current

    var name by rememberSaveable { mutableStateOf(currentUser?.displayName ?: "") }
    // Seed derived from the display name: lowercased, anything outside a-z, 0-9, _ and . removed,
    // then capped at 15. For example, "Ana María" becomes "anamara". A short display name such as
    // "Jo" gives "jo", which fails the 3-character rule below.
    var username by rememberSaveable { mutableStateOf(currentUser?.displayName?.lowercase()?.replace(Regex("[^a-z0-9_.]"), "")?.take(15) ?: "") }
    var bio by rememberSaveable { mutableStateOf("") }
    var avatarUrl by rememberSaveable { mutableStateOf(currentUser?.photoUrl?.toString() ?: "") }
    // Non-null only after a pick, and it marks that an upload is needed on save; avatarUrl holds
    // the same string so the preview shows the picked image at once.
    var localUri by rememberSaveable { mutableStateOf<String?>(null) }

    // Plain remember: these flags start fresh after recreation, and the effect runs again for the
    // restored username anyway.
    var isLoading by remember { mutableStateOf(false) }
    var isCheckingUsername by remember { mutableStateOf(false) }
    var usernameAvailable by remember { mutableStateOf<Boolean?>(null) }
    var validationError by remember { mutableStateOf<String?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            localUri = uri.toString()
            avatarUrl = uri.toString()
        }
    }

    // Keyed on username, so every edit cancels the running check and starts over; the delay below
    // therefore acts as a debounce, and only a value left unchanged for 400 ms reaches the
    // repository.
    LaunchedEffect(username) {
        // Uses the same trim and lowercase as the save step, so the name that was checked is the
        // name that gets stored.
        val clean = username.trim().lowercase()
        // Cleared first so a "true" from an earlier value can never enable Save for a value that
        // has not been checked yet; isUsernameValid needs this to be exactly true.
        usernameAvailable = null
        if (clean.isEmpty()) {
            validationError = "Username is required."
            isCheckingUsername = false
            return@LaunchedEffect
        }
        if (clean.length < 3) {
            validationError = "Must be at least 3 characters."
            isCheckingUsername = false
            return@LaunchedEffect
        }
        // Typed input is not truncated, so a long value shows this error instead of being cut to
        // 20.
        if (clean.length > 20) {
            validationError = "Max 20 characters."
            isCheckingUsername = false
            return@LaunchedEffect
        }
        // Catches whatever onValueChange lets through, such as "-" or accented letters.
        if (!clean.matches(Regex("^[a-z0-9_.]+$"))) {
            validationError = "Only lowercase letters, numbers, _, and . allowed."
            isCheckingUsername = false
            return@LaunchedEffect
        }
        validationError = null

        // Stays true through both the debounce and the lookup, which keeps canContinue false and
        // shows "Checking..." for that whole time.
        isCheckingUsername = true
        // Debounce typing before asking the repository
        delay(400)
        try {
            // An empty uid is passed when no user is signed in.
            val isTaken = userRepository.isUsernameTaken(clean, currentUser?.uid ?: "")
            usernameAvailable = !isTaken
            if (isTaken) {
                validationError = "Already taken"
            }
        } catch (e: Exception) {
            // A failed lookup does not block the user
            usernameAvailable = true
        } finally {
            // Runs on cancellation too, so a superseded check never leaves the spinner stuck.
            isCheckingUsername = false
        }
    }

    // Counted after trimming, so " A " is one character and fails; 2 to 40 inclusive.
    val isNameValid = name.trim().length in 2..40
    // A username is only accepted after a check has finished with no error and an available
    // result.
    val isUsernameValid = validationError == null && usernameAvailable == true && !isCheckingUsername
    val canContinue = isNameValid && isUsernameValid && !isLoading

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RonovaBackground)
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 400.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(28.dp),
                    ambientColor = Color(0x1A000000),
                    spotColor = Color(0x1A000000)
                ),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = RonovaSurface),
            border = BorderStroke(1.dp, RonovaBorder)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(26.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Welcome to Ronova",
                    color = RonovaTextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AlataFontFamily,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Set up your profile so friends can connect with you",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = RonovaTextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                )
                Spacer(modifier = Modifier.height(24.dp))

                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .noRippleClickable {
                            // ImageOnly limits the picker to images.
                            singlePhotoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // A blank URL becomes null, so UserAvatar gets no URL rather than an empty
                    // one.
                    val avatarDisplayUrl = avatarUrl.takeIf { it.isNotBlank() }
                    UserAvatar(
                        avatarUrl = avatarDisplayUrl,
                        displayName = name.ifEmpty { "User" },
                        size = 100.dp,
                        showStatus = true
                    )
                    // Shown over the avatar only while saving with a picked image, that is, while
                    // an upload may be running.
                    if (isLoading && localUri != null) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp),
                            color = accentColor,
                            strokeWidth = 3.dp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; errorMsg = null },
                    label = { Text("Full Name") },
                    placeholder = { Text("Enter your name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("setup_name_input"),
                    shape = RoundedCornerShape(18.dp),
                    textStyle = TextStyle(color = RonovaTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = AlataFontFamily),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = RonovaTextPrimary,
                        unfocusedTextColor = RonovaTextPrimary,
                        focusedContainerColor = RonovaSurfaceSecondary,
                        unfocusedContainerColor = RonovaSurfaceSecondary,
                        focusedBorderColor = accentColor,
                        unfocusedBorderColor = RonovaBorder,
                        cursorColor = accentColor,
                        focusedLabelColor = accentColor,
                        unfocusedLabelColor = RonovaTextSecondary
                    ),
                    singleLine = true,
                    supportingText = {
                        if (name.isNotBlank() && !isNameValid) {
                            // Hidden while the field is blank; an empty name still keeps Save
                            // disabled through isNameValid.
                            Text("Name must be between 2 and 40 characters", color = MaterialTheme.colorScheme.error)
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))

                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it.lowercase().replace(" ", "").replace("@", ""); errorMsg = null },
                    label = { Text("Username") },
                    placeholder = { Text("@username") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("setup_username_input"),
                    shape = RoundedCornerShape(18.dp),
                    textStyle = TextStyle(color = RonovaTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = AlataFontFamily),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = RonovaTextPrimary,
                        unfocusedTextColor = RonovaTextPrimary,
                        focusedContainerColor = RonovaSurfaceSecondary,
                        unfocusedContainerColor = RonovaSurfaceSecondary,
                        focusedBorderColor = accentColor,
                        unfocusedBorderColor = RonovaBorder,
                        cursorColor = accentColor,
                        focusedLabelColor = accentColor,
                        unfocusedLabelColor = RonovaTextSecondary
                    ),
                    singleLine = true,
                    supportingText = {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            if (isCheckingUsername) {
                                CircularProgressIndicator(modifier = Modifier.size(12.dp), color = accentColor, strokeWidth = 1.5.dp)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Checking...", color = RonovaTextSecondary, fontSize = 12.sp)
                            } else if (validationError != null) {
                                Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.error)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(validationError ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                            } else if (usernameAvailable == true) {
                                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(13.dp), tint = RonovaOnline)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Available", color = RonovaOnline, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            } else {
                                // Default hint, shown before any check result; it restates the
                                // rules enforced in the effect above.
                                Text("3-20 chars: a-z, 0-9, _, .", color = RonovaTextSecondary, fontSize = 11.sp)
                            }
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))

                OutlinedTextField(
                    value = bio,
                    onValueChange = { bio = it },
                    label = { Text("Bio (Optional)") },
                    placeholder = { Text("Write a short bio...") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("setup_bio_input"),
                    shape = RoundedCornerShape(18.dp),
                    textStyle = TextStyle(color = RonovaTextPrimary, fontSize = 14.sp, fontFamily = AlataFontFamily),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = RonovaTextPrimary,
                        unfocusedTextColor = RonovaTextPrimary,
                        focusedContainerColor = RonovaSurfaceSecondary,
                        unfocusedContainerColor = RonovaSurfaceSecondary,
                        focusedBorderColor = accentColor,
                        unfocusedBorderColor = RonovaBorder,
                        cursorColor = accentColor,
                        focusedLabelColor = accentColor,
                        unfocusedLabelColor = RonovaTextSecondary
                    ),
                    maxLines = 2
                )

                if (errorMsg != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = errorMsg ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Button(
                    onClick = {
                        if (!canContinue) return@Button
                        isLoading = true
                        errorMsg = null
                        scope.launch {
                            try {
                                // Uses the user read at composition; with no signed-in user
                                // nothing is written.
                                val user = currentUser ?: return@launch
                                var finalUrl = avatarUrl

                                // An upload happens only when a new image was picked; otherwise
                                // the existing avatarUrl, possibly the sign-in photo, is used as
                                // is.
                                if (localUri != null) {
                                    val result = userRepository.uploadProfilePicture(user.uid, Uri.parse(localUri), context)
                                    if (result.isSuccess) {
                                        finalUrl = result.getOrThrow()
                                    } else {
                                        // A failed upload does not stop the save; the message is
                                        // shown while the remaining writes run, without the photo.
                                        errorMsg = "Upload failed. Continuing without photo."
                                        finalUrl = ""
                                    }
                                }

                                val cleanUser = username.trim().lowercase()
                                val cleanName = name.trim()

                                userRepository.updateUsername(user.uid, cleanUser)
                                userRepository.updateDisplayName(user.uid, cleanName)
                                userRepository.updateBio(user.uid, bio.trim())
                                // With no URL, updateAvatarUrl is skipped and the profile call
                                // below gets null instead of an empty string.
                                if (finalUrl.isNotBlank()) {
                                    userRepository.updateAvatarUrl(user.uid, finalUrl, "")
                                }

                                // Runs after the single-field updates, with the same cleaned
                                // values, so both paths store the same username, name and bio.
                                userRepository.createOrUpdateUserProfile(
                                    uid = user.uid,
                                    email = user.email ?: "",
                                    displayName = cleanName,
                                    username = cleanUser,
                                    avatarUrl = finalUrl.ifBlank { null },
                                    coverUrl = null,
                                    bio = bio.trim(),
                                    status = "online"
                                )

                                // Reached only when every write returned without throwing.
                                // isLoading stays true here, so the button cannot fire again.
                                onProfileSetupComplete()

                            } catch (e: Exception) {
                                // Any thrown write lands here. Writes that already succeeded are
                                // not rolled back; clearing isLoading re-enables the button for a
                                // retry.
                                errorMsg = "Failed to save profile. Please try again."
                                isLoading = false
                            }
                        }
                    },
                    enabled = canContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("save_profile_button"),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentColor,
                        disabledContainerColor = accentColor.copy(alpha = 0.4f)
                    )
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(
                            text = "Save & Continue",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AlataFontFamily
                            )
                        )
                    }
                }
            }
        }
    }
}
