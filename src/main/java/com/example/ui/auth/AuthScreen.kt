// Sign-in screen: log in or register with email and password, reset a password, or try Google sign-in.
package com.example.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.RonovaLogo
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.alataFontFamily
import com.example.ui.theme.ronovaBackground
import com.example.ui.theme.ronovaBorder
import com.example.ui.theme.ronovaSurface
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary
import com.google.firebase.auth.GoogleSignIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * All form and dialog state is held locally with remember and survives recomposition only while
 * AuthScreen stays composed; onAuthSuccess is called directly after Google sign-in and is
 * otherwise handed to submitAuth.
 */
@Composable
fun AuthScreen(onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    // This scope belongs to the composition, so coroutines launched from the buttons are cancelled
    // if AuthScreen leaves composition.
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current

    // Starts in LOGIN; the bottom TextButton flips it between LOGIN and REGISTER, and isRegister
    // below is derived from it on every recomposition.
    val authMode = remember { mutableStateOf(AuthMode.LOGIN) }
    // The name fields are shown only in register mode, but their values stay in state while hidden
    // and are still passed to submitAuth after switching back to login.
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // One loading flag is shared by the submit and Google buttons, so a running action disables
    // both.
    val isLoading = remember { mutableStateOf(false) }
    // Holds both the auth errors and the reset-link confirmation; empty means nothing to show.
    val errorMessage = remember { mutableStateOf("") }

    // The reset dialog keeps its own email, sending flag and error, separate from the main form;
    // isSending also blocks closing the dialog while a send runs.
    val showForgotPasswordDialog = remember { mutableStateOf(false) }
    val resetEmail = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val dialogError = remember { mutableStateOf("") }

    val cleanEmail = email.value.trim()
    val cleanPassword = password.value.trim()
    val isRegister = authMode.value == AuthMode.REGISTER
    // Built on each composition and shared by the four form fields; the reset dialog's field
    // passes no colors and uses the defaults.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ronovaTextPrimary,
        unfocusedTextColor = ronovaTextPrimary,
        focusedBorderColor = accentColor,
        unfocusedBorderColor = ronovaBorder,
        cursorColor = accentColor,
        focusedLabelColor = accentColor,
        unfocusedLabelColor = ronovaTextSecondary
    )

    // The background is applied before the padding, so it fills the whole screen while the 20dp
    // inset applies only to the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ronovaBackground)
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth followed by widthIn(max = 400dp) spans narrow screens and caps the column
        // at 400dp on wider ones, where the Box centers it; verticalScroll lets the form scroll
        // when it is taller than the space it gets.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 400.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RonovaLogo(size = 56.dp)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Ronova",
                color = ronovaTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = alataFontFamily,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // In register mode the two name fields are inserted above the email field.
            if (isRegister) {
                OutlinedTextField(
                    value = firstName.value,
                    onValueChange = { firstName.value = it },
                    label = { Text("First name") },
                    modifier = Modifier.fillMaxWidth().testTag("auth_first_name_input"),
                    shape = RoundedCornerShape(18.dp),
                    colors = fieldColors,
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = lastName.value,
                    onValueChange = { lastName.value = it },
                    label = { Text("Last name") },
                    modifier = Modifier.fillMaxWidth().testTag("auth_last_name_input"),
                    shape = RoundedCornerShape(18.dp),
                    colors = fieldColors,
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // The raw text is stored as typed; trimming happens only when cleanEmail is derived.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                modifier = Modifier.fillMaxWidth().testTag("auth_email_input"),
                shape = RoundedCornerShape(18.dp),
                colors = fieldColors,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                modifier = Modifier.fillMaxWidth().testTag("auth_password_input"),
                shape = RoundedCornerShape(18.dp),
                colors = fieldColors,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )

            // The spacer and message are added only when the message is non-empty, so the form
            // grows by their height while a message shows.
            if (errorMessage.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errorMessage.value,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Stays disabled until both email and password are filled in.
            Button(
                onClick = {
                    isLoading.value = true
                    errorMessage.value = ""
                    scope.launch {
                        // isLoading was set and errorMessage cleared before this launch, and
                        // nothing in this lambda resets isLoading; submitAuth receives the state
                        // objects for the mode, the loading flag, both names and the message.
                        submitAuth(
                            cleanEmail, cleanPassword, onAuthSuccess, context, authMode,
                            isLoading, firstName, lastName, errorMessage
                        )
                    }
                },
                enabled = cleanEmail.isNotEmpty() && cleanPassword.isNotEmpty() && !isLoading.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("auth_submit_button"),
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    disabledContainerColor = accentColor.copy(alpha = 0.4f)
                )
            ) {
                // While loading, a 20dp spinner replaces the label inside the fixed 50dp button,
                // so the button keeps its size.
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(
                        text = if (isRegister) "Create account" else "Log in",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = alataFontFamily
                    )
                }
            }

            // The reset link is offered only in login mode.
            if (!isRegister) {
                // Opening the dialog copies the raw, untrimmed email into it and clears any
                // earlier dialog error; the address is trimmed only when Send is pressed.
                TextButton(
                    onClick = {
                        resetEmail.value = email.value
                        dialogError.value = ""
                        showForgotPasswordDialog.value = true
                    }
                ) {
                    Text("Forgot password?", color = accentColor)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Google sign-in is not available here: the stand-in fails and its message is shown.
            OutlinedButton(
                onClick = {
                    isLoading.value = true
                    errorMessage.value = ""
                    scope.launch {
                        // On success isLoading is cleared before onAuthSuccess runs; on failure
                        // the exception's localized message goes to errorMessage, falling back to
                        // a fixed text when that message is null.
                        try {
                            // await suspends until the sign-in task finishes, and a failure
                            // surfaces as an exception caught below.
                            GoogleSignIn.signIn(context).await()
                            isLoading.value = false
                            onAuthSuccess()
                        } catch (e: Exception) {
                            isLoading.value = false
                            errorMessage.value = e.localizedMessage ?: "Something went wrong. Please try again."
                        }
                    }
                },
                enabled = !isLoading.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(25.dp),
                border = BorderStroke(1.dp, ronovaBorder),
                colors = ButtonDefaults.outlinedButtonColors(containerColor = ronovaSurface),
                content = googleSignInButtonContent
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Switching mode clears errorMessage but keeps the typed email, password and names.
            TextButton(
                onClick = {
                    authMode.value = if (isRegister) AuthMode.LOGIN else AuthMode.REGISTER
                    errorMessage.value = ""
                }
            ) {
                Text(
                    text = if (isRegister) "Already have an account? Log in" else "New here? Create an account",
                    color = ronovaTextSecondary
                )
            }
        }
    }

    // The dialog stays up while the flag is true; outside taps and back presses are ignored while
    // isSending is true, and Cancel is disabled then too.
    if (showForgotPasswordDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSending.value) showForgotPasswordDialog.value = false },
            title = { Text("Reset password") },
            text = {
                Column {
                    // Every edit clears dialogError, so an old error disappears as soon as the
                    // address changes.
                    OutlinedTextField(
                        value = resetEmail.value,
                        onValueChange = { resetEmail.value = it; dialogError.value = "" },
                        label = { Text("Email") },
                        modifier = Modifier.fillMaxWidth().testTag("reset_email_input"),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                    if (dialogError.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = dialogError.value,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            confirmButton = {
                // Stays disabled until an email is typed.
                TextButton(
                    onClick = {
                        isSending.value = true
                        dialogError.value = ""
                        val clean = resetEmail.value.trim()
                        scope.launch {
                            // The trimmed address is captured before launch; sendPasswordReset
                            // receives the sending flag, the dialog flag and both message states,
                            // and nothing in this lambda resets isSending.
                            sendPasswordReset(clean, isSending, showForgotPasswordDialog, errorMessage, dialogError)
                        }
                    },
                    enabled = resetEmail.value.isNotBlank() && !isSending.value
                ) {
                    // The check is isNotBlank, so an address of only spaces still keeps Send
                    // disabled, as does a send in progress.
                    Text("Send")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showForgotPasswordDialog.value = false },
                    enabled = !isSending.value
                ) {
                    Text("Cancel")
                }
            }
        )
    }
}
