/*
 * Tracks permission state across resumes, shares one snackbar host and controller through
 * composition locals, then shows the permission gate, the signed-out scaffold, or an authenticated
 * session keyed by the user's uid. Auth state is remembered only while permissions are granted,
 * and it is passed to listenToAuthState inside an effect.
 */
package com.example.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ui.components.AppSnackbarController
import com.example.ui.components.LocalAppSnackbar
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.permissions.PermissionGateScreen
import com.example.ui.permissions.areMandatoryPermissionsGranted
import com.example.ui.theme.MyApplicationTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

// Root composable: gates the app on permissions and then shows either the signed-out
// content or the authenticated session.
@Composable
fun RonovaApp() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Evaluated once when first composed; after that, only the resume observer or grantPermissions
    // update it.
    val hasPermissions = remember { mutableStateOf(areMandatoryPermissionsGranted(context)) }

    // Re-check permissions whenever the app comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    hasPermissions.value = areMandatoryPermissionsGranted(context)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keyed on lifecycleOwner, so a changed owner loses the observer and the new owner gets
        // it.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    val appSnackbarScope = rememberCoroutineScope()
    val appSnackbar = remember(appSnackbarScope) { AppSnackbarController(snackbarHostState, appSnackbarScope) }

    CompositionLocalProvider(
        LocalSnackbarHostState provides snackbarHostState,
        LocalAppSnackbar provides appSnackbar,
    ) {
        if (!hasPermissions.value) {
            MyApplicationTheme {
                // This branch has its own theme and Scaffold, wired to the shared host state, so
                // snackbars show before permissions are granted.
                Scaffold(
                    snackbarHost = {
                        ThemedSnackbarHost(hostState = snackbarHostState)
                    },
                ) { _ ->
                    PermissionGateScreen(onPermissionsGranted = { grantPermissions(hasPermissions) })
                }
            }
        } else {
            // Created inside this branch, so the user snapshot is taken after permissions pass and
            // is dropped if the branch leaves composition.
            val currentUser = remember { mutableStateOf(Firebase.auth.currentUser) }

            // Keyed on Unit, so it registers once per entry into this branch; the result returned
            // by listenToAuthState handles cleanup on exit.
            DisposableEffect(Unit) { listenToAuthState(currentUser) }

            // A null uid means no signed-in user and selects the signed-out scaffold.
            val authedCtxKey = currentUser.value?.uid

            if (authedCtxKey == null) {
                MyApplicationTheme {
                    AppScaffoldContent(snackbarHostState, currentUser)
                }
            } else {
                AuthenticatedSession(
                    userId = authedCtxKey,
                    snackbarHostState = snackbarHostState,
                    onSignOut = { signOut(currentUser) },
                )
            }
        }
    }
}
