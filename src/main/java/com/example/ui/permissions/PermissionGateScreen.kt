/*
 * Blocks the app behind three runtime permissions (notifications, camera and photo/media read
 * access) and hands control back through a callback once all three are granted. Top-level check
 * functions read the live grant state, picking the permission name by API level. The screen caches
 * those results in Compose state, plus a second set of flags recording when a denial came back
 * with no rationale to show. Each card's button either launches a single-permission request or
 * opens a system settings page. Every launcher result and every ON_RESUME goes through
 * refreshPermissions, which re-reads all three checks and calls onPermissionsGranted when they all
 * pass.
 */
package com.example.ui.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ui.components.RonovaLogo
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.alataFontFamily
import com.example.ui.theme.ronovaBackground
import com.example.ui.theme.ronovaBorder
import com.example.ui.theme.ronovaOnline
import com.example.ui.theme.ronovaSurface
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary

/**
 * Returns whether notifications are allowed: POST_NOTIFICATIONS on API 33+, otherwise whether
 * notifications are enabled for the app.
 */
fun isNotificationPermissionGranted(context: Context): Boolean {
    // On API 33+ notifications are a runtime permission, so this is a plain permission check.
    // Below that there is no notification permission to request, and the result comes from the
    // app's notification toggle in system settings, which only the user can change there.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}

/**
 * Returns whether CAMERA is granted.
 */
fun isCameraPermissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

/**
 * Returns whether the photo/media read permission is granted (READ_MEDIA_IMAGES for API 33+,
 * else READ_EXTERNAL_STORAGE).
 */
fun isStoragePermissionGranted(context: Context): Boolean {
    // From API 33 media access is split by type, so only image read access is checked. On older
    // releases the broad external-storage read permission is what covers photos.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}

/** All three mandatory permissions are granted. */
fun areMandatoryPermissionsGranted(context: Context): Boolean =
    isNotificationPermissionGranted(context) &&
        isCameraPermissionGranted(context) &&
        isStoragePermissionGranted(context)

/**
 * Mandatory permission gate screen — shows a branded prompt and blocks the app until ALL required
 * permissions are granted.
 *
 * Handles the full grant flow: request dialog, "Don't ask again" fallback to App Settings,
 * re-check onResume, and navigation when everything is granted.
 */
@Composable
fun PermissionGateScreen(
    onPermissionsGranted: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val accentColor = LocalAccentColor.current
    // The cast yields null when the composition's context is not itself an Activity. In that case
    // Back does nothing, and the launcher callbacks skip the rationale checks, because
    // shouldShowRequestPermissionRationale needs an Activity.
    val activity = context as? android.app.Activity

    // Intercept system Back button — should not allow going back past the permission gate.
    BackHandler(enabled = true) {
        // Finishing the activity instead of navigating back keeps the user from reaching any
        // screen behind the gate. With a null activity the press is still consumed and nothing
        // happens.
        activity?.finish()
    }

    // Track current grant state for each permission.
    var hasNotifications by remember { mutableStateOf(isNotificationPermissionGranted(context)) }
    // These are seeded from a live check on first composition. After that they change only through
    // the launcher callbacks and refreshPermissions, so a grant made outside this screen appears
    // at the next ON_RESUME.
    var hasCamera by remember { mutableStateOf(isCameraPermissionGranted(context)) }
    var hasStorage by remember { mutableStateOf(isStoragePermissionGranted(context)) }

    // Track if the user has permanently denied any permission (to send to App Settings).
    // Set when a request is denied and shouldShowRequestPermissionRationale is false.
    var notificationDeniedPermanently by remember { mutableStateOf(false) }
    // These flags start false and are only ever set to true, never cleared. Because they use plain
    // remember, they reset to false if the screen leaves and re-enters composition, and are then
    // set again by the next no-rationale denial.
    var cameraDeniedPermanently by remember { mutableStateOf(false) }
    var storageDeniedPermanently by remember { mutableStateOf(false) }

    // Re-check permissions whenever we return from App Settings (ON_RESUME).
    DisposableEffect(lifecycleOwner) {
        // The observer captures this composition's state setters. onDispose removes it, so leaving
        // the screen or getting a new lifecycleOwner does not leave an old observer writing to
        // stale state.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshPermissions(
                    context = context,
                    onPermissionsGranted = onPermissionsGranted,
                    onHasNotifications = { hasNotifications = it },
                    onHasCamera = { hasCamera = it },
                    onHasStorage = { hasStorage = it },
                )
            }
        }
        // addObserver replays lifecycle events up to the current state. If the owner is already
        // resumed, the refresh runs right away as well as on every later resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // When all permissions become granted, notify the host to proceed.
    LaunchedEffect(hasNotifications, hasCamera, hasStorage) {
        // The effect is keyed on the three flags, so it runs on first composition and again
        // whenever any of them changes. If all three start true, the host is notified without the
        // user touching anything.
        if (hasNotifications && hasCamera && hasStorage) {
            onPermissionsGranted()
        }
    }

    // ── Launchers ────────────────────────────────────────────────────────────

    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasNotifications = isNotificationPermissionGranted(context)
        // The state is re-read from the system rather than copied from granted, so the card shows
        // the real result. A denial for which shouldShowRequestPermissionRationale returns false
        // means the system will not show the dialog again, so the card switches to its settings
        // action.
        if (!granted && activity != null) {
            // On API 33+ check whether the user chose "Don't ask again".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // This launcher is only launched on API 33+, and the version guard is what allows
                // the POST_NOTIFICATIONS constant to be referenced here.
                val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                )
                if (!shouldShow) notificationDeniedPermanently = true
            }
        }
        // Trigger the global refresh.
        refreshPermissions(context, onPermissionsGranted, { hasNotifications = it }, { hasCamera = it }, { hasStorage = it })
    }

    // CAMERA is requested at runtime on every API level this code handles, so unlike the other two
    // launchers this one has no version split.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasCamera = isCameraPermissionGranted(context)
        if (!granted && activity != null) {
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA,
            )
            if (!shouldShow) cameraDeniedPermanently = true
        }
        refreshPermissions(context, onPermissionsGranted, { hasNotifications = it }, { hasCamera = it }, { hasStorage = it })
    }

    val storageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasStorage = isStoragePermissionGranted(context)
        if (!granted && activity != null) {
            // The permission name uses the same API split as isStoragePermissionGranted and the
            // card's launch call. That way the rationale check asks about the permission that was
            // actually requested.
            val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
            if (!shouldShow) storageDeniedPermanently = true
        }
        // All three are refreshed, not just storage. This picks up any change to the others and
        // notifies the host when this grant was the last one missing.
        refreshPermissions(context, onPermissionsGranted, { hasNotifications = it }, { hasCamera = it }, { hasStorage = it })
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    val allGranted = hasNotifications && hasCamera && hasStorage

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ronovaBackground)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxWidth followed by widthIn(max = 420.dp) gives full width on phones and caps the
        // column on wider screens. verticalScroll keeps the cards and the Continue button
        // reachable on short screens or with large font scales.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(16.dp))

            // Logo
            RonovaLogo(size = 56.dp)

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Allow permissions to continue",
                color = ronovaTextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                fontFamily = com.example.ui.theme.alataFontFamily,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = "Ronova Mesh needs notification, camera, and photo permissions to send alerts, take photos, and share them with friends.",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ronovaTextSecondary,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                ),
            )

            Spacer(Modifier.height(28.dp))

            // ── Permission cards ─────────────────────────────────────────────

            PermissionCard(
                icon = Icons.Filled.Notifications,
                title = "Notifications",
                description = "Get message and friend request alerts.",
                isGranted = hasNotifications,
                actionText = when {
                    // Branch order matters. A granted permission wins first, then a recorded
                    // permanent denial, then pre-33 devices, where settings is the only route. For
                    // example, an API 31 device with notifications off shows "Open Settings" even
                    // though notificationDeniedPermanently is still false.
                    hasNotifications -> "Allowed"
                    notificationDeniedPermanently -> "Open Settings"
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "Open Settings"
                    else -> "Allow notifications"
                },
                onAction = {
                    if (!hasNotifications) {
                        // These branches mirror the label logic above, so the button text always
                        // matches the action taken.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (notificationDeniedPermanently) {
                                // Permanent denials go to the notification settings page rather
                                // than the app details page, since that is where the toggle lives.
                                openNotificationSettings(context)
                            } else {
                                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        } else {
                            // Pre-API 33: no runtime request needed — go straight to settings.
                            openNotificationSettings(context)
                        }
                    }
                },
            )

            Spacer(Modifier.height(16.dp))

            PermissionCard(
                icon = Icons.Filled.CameraAlt,
                title = "Camera",
                description = "Take photos to send in chats and update your profile photo.",
                isGranted = hasCamera,
                actionText = when {
                    hasCamera -> "Allowed"
                    // After a permanent camera denial the request dialog no longer appears, so the
                    // only way forward is the app details page, where the user grants the
                    // permission by hand.
                    cameraDeniedPermanently -> "Open Settings"
                    else -> "Allow camera access"
                },
                onAction = {
                    if (!hasCamera) {
                        if (cameraDeniedPermanently) {
                            openAppSettings(context)
                        } else {
                            cameraLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }
                },
            )

            Spacer(Modifier.height(16.dp))

            PermissionCard(
                icon = Icons.Filled.Image,
                title = "Photos and storage",
                description = "Send photos to friends and change your profile photo.",
                isGranted = hasStorage,
                actionText = when {
                    hasStorage -> "Allowed"
                    storageDeniedPermanently -> "Open Settings"
                    else -> "Allow photo access"
                },
                onAction = {
                    if (!hasStorage) {
                        // As with the camera card, launching the request again after a permanent
                        // denial would return immediately without a dialog. That is why this path
                        // opens settings instead.
                        if (storageDeniedPermanently) {
                            openAppSettings(context)
                        } else {
                            // The name is chosen again at click time so the request matches what
                            // isStoragePermissionGranted checks on the same device.
                            val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                Manifest.permission.READ_MEDIA_IMAGES
                            } else {
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            }
                            storageLauncher.launch(perm)
                        }
                    }
                },
            )

            Spacer(Modifier.height(32.dp))

            // ── Continue button (enabled only when all permissions are granted) ──

            Button(
                onClick = { if (allGranted) onPermissionsGranted() },
                enabled = allGranted,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    disabledContainerColor = accentColor.copy(alpha = 0.35f),
                ),
            ) {
                // The Continue button is enabled only when allGranted is true, and onClick checks
                // the flag again. It is an explicit way forward in addition to the automatic
                // callbacks.
                Text(
                    text = "Continue",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                )
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────────────

private fun refreshPermissions(
    context: Context,
    onPermissionsGranted: () -> Unit,
    onHasNotifications: (Boolean) -> Unit,
    onHasCamera: (Boolean) -> Unit,
    onHasStorage: (Boolean) -> Unit,
) {
    // All three checks are read before any setter runs, so the cards are updated from one
    // consistent snapshot. The setters come in as lambdas because this helper sits outside the
    // composable and cannot touch its local state.
    val n = isNotificationPermissionGranted(context)
    val c = isCameraPermissionGranted(context)
    val s = isStoragePermissionGranted(context)
    onHasNotifications(n)
    onHasCamera(c)
    onHasStorage(s)
    // The host is notified only when every check passes. A partial grant just updates the cards
    // that changed.
    if (n && c && s) onPermissionsGranted()
}

/**
 * Exceptions are swallowed, for example when no activity handles the intent. The user then stays
 * on the gate with nothing opened.
 */
private fun openAppSettings(context: Context) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI tells the settings app which app's details page to show.
            data = Uri.fromParts("package", context.packageName, null)
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
            // starting an activity from a non-Activity context without this flag throws.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    } catch (_: Exception) { }
}

private fun openNotificationSettings(context: Context) {
    try {
        // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE exists from API 26. Older
        // devices go to the general app details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } else {
            openAppSettings(context)
        }
    } catch (_: Exception) {
        // Any launch failure falls back to the app details page. openAppSettings catches its own
        // exceptions, so a second failure does not escape from here either.
        openAppSettings(context)
    }
}

// ── Permission Card ──────────────────────────────────────────────────────────

@Composable
private fun PermissionCard(
    icon: ImageVector,
    title: String,
    description: String,
    isGranted: Boolean,
    actionText: String,
    onAction: () -> Unit,
) {
    // The card is stateless. The caller decides isGranted, the button label and the click action,
    // and the card only picks colors and icons from isGranted.
    val accentColor = LocalAccentColor.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = ronovaSurface),
        border = androidx.compose.foundation.BorderStroke(1.dp, ronovaBorder),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Header row — icon in circle + title + status badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon in a tinted circle
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(if (isGranted) ronovaOnline.copy(alpha = 0.12f) else accentColor.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // When granted, the category icon becomes a check mark and the tint changes
                    // from the accent to the online color. contentDescription is null because the
                    // title text beside it already names the permission.
                    Icon(
                        imageVector = if (isGranted) Icons.Filled.Check else icon,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (isGranted) ronovaOnline else accentColor,
                    )
                }

                Spacer(Modifier.width(12.dp))

                // weight(1f) lets the title and description take the space left between the icon
                // and the badge. This keeps the badge pinned to the end even when the description
                // wraps.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = ronovaTextPrimary,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = ronovaTextSecondary,
                            lineHeight = 16.sp,
                        ),
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Status badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (isGranted)
                                ronovaOnline.copy(alpha = 0.15f)
                            else
                                Color(0x1AE11D48),
                        )
                        .border(
                            1.dp,
                            if (isGranted)
                                ronovaOnline.copy(alpha = 0.4f)
                            else
                                Color(0x33E11D48),
                            RoundedCornerShape(12.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // The "Required" badge uses fixed color constants for its fill, border and
                    // text, so unlike the icon circle it does not follow LocalAccentColor.
                    Text(
                        text = if (isGranted) "Allowed" else "Required",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = if (isGranted) ronovaOnline else Color(0xFFE11D48),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }

            // The action button is removed completely once the permission is granted, so onAction
            // cannot fire from this card in that state. The callers' own checks on the has flags
            // guard the same case.
            if (!isGranted) {
                Spacer(Modifier.height(14.dp))

                OutlinedButton(
                    onClick = onAction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp),
                    shape = RoundedCornerShape(20.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, accentColor),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = accentColor,
                    ),
                ) {
                    // The label comes straight from the caller's when-expression, which may say
                    // "Open Settings" even though the card itself has no notion of permanent
                    // denial.
                    Text(
                        text = actionText,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                        ),
                    )
                }
            }
        }
    }
}
