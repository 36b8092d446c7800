// Conversation with one friend: live messages, input, stickers, photos, message actions, header menu, block state, wallpaper.
package com.example.ui.chat

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.example.data.model.ChatMessage
import com.example.data.model.FriendRecord
import com.example.data.model.StickerCatalogue
import com.example.data.model.StickerItem
import com.example.data.model.UserProfile
import com.example.data.model.WallpaperCatalogue
import com.example.data.model.WallpaperItem
import com.example.data.repository.ChatRepository
import com.example.data.repository.UserRepository
import com.example.data.repository.observeBlockedStatus
import com.example.data.repository.observeMessages
import com.example.ui.components.AppModalSheet
import com.example.ui.components.AppSnackbarController
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ReportReasonFields
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.components.UserAvatar
import com.example.ui.theme.BubbleReceived
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.RonovaDanger
import com.example.ui.theme.RonovaOnline
import com.example.ui.theme.RonovaTextPrimary
import com.example.ui.theme.RonovaTextSecondary
import com.example.ui.theme.noRippleClickable
import com.example.ui.util.Presence
import com.example.ui.util.PresenceManager
import com.example.ui.util.WallpaperManager
import com.example.ui.util.lastSeenText
import com.example.ui.util.toUserMessage
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Renders a one-to-one conversation and keeps it live: five LaunchedEffect collectors fill
 * remembered state holders with the messages (filtered by this user's clear time), the friend's
 * profile, the friend record, the block status and the presence. Each recomposition reads those
 * holders to build the wallpaper, header, message list and input row. Actions that need input or
 * confirmation only set a flag or a message holder, and that shows the matching AppModalSheet
 * further down. Those sheets' buttons launch the suspend work on the composition scope, while pin,
 * mute, block, sending and sticker taps launch it at once.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChatConversationScreen(
    userId: String,
    userProfile: UserProfile?,
    friendId: String,
    friendName: String,
    friendAvatar: String?,
    chatRepository: ChatRepository,
    userRepository: UserRepository,
    onBack: () -> Unit,
    onViewProfile: (FriendRecord) -> Unit
) {
    // The context is needed outside composition, for the photo upload, the message collector and
    // per-chat wallpaper storage.
    val context = LocalContext.current
    // Jobs launched from clicks run in this scope, so a send, upload or report still running when
    // the screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // Remembered per user and friend pair, so the id is computed once and is the key for the
    // message effect, the stored wallpaper and every repository call below.
    val chatId = remember(userId, friendId) { chatRepository.getChatId(userId, friendId) }
    // The same list state is given to the LazyColumn and to the message collector, which can then
    // act on the list's scroll position.
    val listState = rememberLazyListState()

    // These holders stay as MutableState objects rather than delegated vars because collector
    // objects and helper functions write them through .value.
    val messagesState = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val friendProfileState = remember { mutableStateOf<UserProfile?>(null) }
    val friendRecordState = remember { mutableStateOf<FriendRecord?>(null) }
    // Holds a default BlockStatus until the first emission arrives, so the input row is shown
    // until then.
    val blockStatusState = remember { mutableStateOf(UserRepository.BlockStatus()) }
    // Starts as Offline with no last-seen time until PresenceManager emits for the friend.
    var presence by remember { mutableStateOf<Presence>(Presence.Offline(null)) }

    var inputText by remember { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var showStickerPicker by remember { mutableStateOf(false) }
    // The sheet flags and inputs below are passed as holders to helpers such as NicknameUpdater
    // and ReportSubmitter, which set them back when they finish.
    val showRenameSheet = remember { mutableStateOf(false) }
    val newNicknameInput = remember { mutableStateOf("") }
    val showReportSheet = remember { mutableStateOf(false) }
    val selectedReason = remember { mutableStateOf("") }
    val reportNotes = remember { mutableStateOf("") }
    // An empty id means the whole user is reported; a message id means that message is. The report
    // sheet title follows the same test.
    val reportTargetMessageId = remember { mutableStateOf("") }
    // True while a report is being sent; it drives the sheet's loading state. It is set before the
    // submit coroutine starts.
    val isSubmittingReport = remember { mutableStateOf(false) }
    val showClearChatSheet = remember { mutableStateOf(false) }
    val showWallpaperPicker = remember { mutableStateOf(false) }
    // The preview is the picker's pending choice. The selected item is the wallpaper set in this
    // session and outranks the stored one.
    val previewWallpaper = remember { mutableStateOf<WallpaperItem?>(null) }
    val selectedWallpaper = remember { mutableStateOf<WallpaperItem?>(null) }
    // The long-press sheet shows while this is set. The edit and delete sheets read
    // targetActionMessage instead, so the action sheet can close before they open.
    val selectedMessageForAction = remember { mutableStateOf<ChatMessage?>(null) }
    val targetActionMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val showEditMessageSheet = remember { mutableStateOf(false) }
    var editText by remember { mutableStateOf("") }
    val showDeleteConfirmSheet = remember { mutableStateOf(false) }
    // A non-null photo message opens the full-screen viewer and enables the second back handler.
    val viewingFullscreenImage = remember { mutableStateOf<ChatMessage?>(null) }
    // Holds the photo message to delete, not a flag, so the confirm sheet knows its target even
    // after the viewer closes.
    val showDeletePhotoConfirmSheet = remember { mutableStateOf<ChatMessage?>(null) }

    // Keyed on chatId so the pipeline restarts for a new pair. combine emits whenever either flow
    // emits, using the latest value of each, so a new clear time re-filters the current list
    // without any new message.
    LaunchedEffect(chatId) {
        chatRepository.observeMessages(chatId)
            .combine(chatRepository.observeChatSettings(userId, friendId)) { messages, settings ->
                // "Clear chat" hides, for this user only, the messages sent before clearedAt. A
                // message still waiting for its server time is newer.
                val clearedAt = settings?.clearedAt
                // With clearedAt at 12:00, a message from 11:59 is dropped, and so is one stamped
                // exactly 12:00, since the test is strictly greater. One at 12:01 is kept.
                if (clearedAt == null) messages else messages.filter { it.createdAt == null || it.createdAt > clearedAt }
            }
            .collect(ChatMessageCollector(listState, chatRepository, chatId, userId, context, friendId, userProfile, messagesState))
    }
    // Live profile of the friend. It supplies the display name and avatar that override the values
    // passed in from navigation.
    LaunchedEffect(friendId) {
        userRepository.observeUserProfile(friendId).collect(FriendProfileCollector(friendProfileState))
    }
    // The user's whole friends list is observed, and the collector is given friendId to fill
    // friendRecordState. The record holds nickname, pin and mute.
    LaunchedEffect(userId, friendId) {
        userRepository.observeFriends(userId).collect(FriendRecordCollector(friendId, friendRecordState))
    }
    // Block status in both directions. It hides presence, swaps the input row for a notice, and
    // chooses the Block or Unblock menu label.
    LaunchedEffect(userId, friendId) {
        userRepository.observeBlockedStatus(userId, friendId).collect(BlockStatusCollector(blockStatusState))
    }
    // Each presence emission replaces the state, and the header recomposes from it.
    LaunchedEffect(friendId) {
        PresenceManager.observePresence(friendId).collect { presence = it }
    }

    // The photo picker returns a null uri when the user backs out, and then nothing is sent.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The image is uploaded first, and its returned URL is sent as a message with empty
            // text. If the upload throws, sendMessage is never reached and the error is shown in a
            // snackbar.
            scope.launch {
                try {
                    val imageUrl = chatRepository.uploadChatImage(chatId, uri, context)
                    // If the own profile is not loaded, the sender name falls back to the fixed
                    // "Ronova User".
                    chatRepository.sendMessage(chatId, friendId, userProfile?.displayName ?: "Ronova User", "", imageUrl = imageUrl)
                } catch (e: Exception) {
                    AppSnackbarController.show(e.toUserMessage())
                }
            }
        }
    }

    // The first handler always leaves the screen through the same onBack as the header arrow.
    BackHandler(onBack = onBack)
    // Registered later, so while a photo is open a back press closes the viewer first.
    BackHandler(enabled = viewingFullscreenImage.value != null) { viewingFullscreenImage.value = null }

    // Snapshots of the collected state, read once per recomposition so all the header and menu
    // logic sees the same values.
    val friendRecord = friendRecordState.value
    val blockStatus = blockStatusState.value
    // The friend's own current name (used for reports); the header prefers my nickname for them.
    val liveDisplayName = friendProfileState.value?.displayName?.takeIf { it.isNotBlank() } ?: friendName
    // My nickname wins over the live name. For example, nickname "Sam" shows instead of "Samuel",
    // while a blank nickname falls through to the live name and then to friendName.
    val headerName = friendRecord?.nickname?.takeIf { it.isNotBlank() } ?: liveDisplayName
    // The live effective photo is used when it is non-blank; otherwise the avatar passed in from
    // navigation is used.
    val headerAvatar = friendProfileState.value?.effectivePhotoUrl?.takeIf { it.isNotBlank() } ?: friendAvatar
    // Read once per chatId and not read again after a new wallpaper is set. selectedWallpaper
    // covers that change for the rest of the session.
    val storedWallpaperUrl = remember(chatId) { WallpaperManager.getEffectiveWallpaper(context, chatId) }
    // A previewed wallpaper shows behind the picker sheet until one is set or the sheet closes.
    val wallpaperUrl = previewWallpaper.value?.url ?: selectedWallpaper.value?.url ?: storedWallpaperUrl
    // Already filtered by the clear time in the message effect.
    val messages = messagesState.value

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The wallpaper layer is drawn only when a preview, a selection or a stored URL exists;
        // otherwise the plain background shows.
        if (wallpaperUrl != null) {
            SubcomposeAsyncImage(
                model = wallpaperUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = loadingPlaceholder(accentColor),
                error = errorPlaceholder(WallpaperCatalogue.getById(wallpaperUrl)?.title ?: wallpaperUrl, showLabel = false)
            )
        }
        // The column is drawn over the wallpaper, and its transparent list area lets the wallpaper
        // show through.
        Column(modifier = Modifier.fillMaxSize()) {
            // Header: back, the friend's live name, avatar and presence, and the chat menu
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same exit as the system back press handled above.
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = RonovaTextPrimary)
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .noRippleClickable {
                            // Before the friend record loads, or if the friend is not in the list,
                            // a record is built from the navigation arguments so the profile can
                            // still open.
                            onViewProfile(friendRecord ?: FriendRecord(friendId = friendId, friendName = friendName, friendAvatar = friendAvatar.orEmpty()))
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The online dot needs both Online presence and no block in either direction.
                    UserAvatar(
                        avatarUrl = headerAvatar,
                        displayName = headerName,
                        size = 40.dp,
                        showStatus = presence == Presence.Online && !blockStatus.isAnyBlocked
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = headerName,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium.copy(color = RonovaTextPrimary, fontWeight = FontWeight.Bold)
                        )
                        // Presence is not shown across a block, as in the friends lists.
                        val statusText = when (val p = presence) {
                            // Online gets the accent online color below; every other status uses
                            // the secondary color.
                            Presence.Online -> "Online"
                            // Hidden gives an empty string, which the check below treats as
                            // nothing to show.
                            Presence.Hidden -> ""
                            is Presence.Offline -> lastSeenText(PresenceManager.getServerNowMs(), p.lastSeen)
                        }
                        // Both rules apply: any block hides the line, and so does an empty status.
                        if (!blockStatus.isAnyBlocked && statusText.isNotEmpty()) {
                            Text(
                                text = statusText,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = if (presence == Presence.Online) RonovaOnline else RonovaTextSecondary
                                )
                            )
                        }
                    }
                }
                Box {
                    // Only opens the menu; each item below closes it before acting.
                    IconButton(onClick = { showMenu = true }) {
                        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "More options", tint = RonovaTextPrimary)
                    }
                    // Each item's label and action are read from the same snapshot, so the toggles
                    // act on the state shown.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // The field starts with the current nickname, or empty when there is none
                        // or the record is not loaded.
                        DropdownMenuItem(text = { Text("Edit nickname") }, onClick = {
                            showMenu = false
                            newNicknameInput.value = friendRecord?.nickname.orEmpty()
                            showRenameSheet.value = true
                        })
                        // A missing record counts as not pinned, so the item offers "Pin chat" and
                        // the toggle is given false.
                        DropdownMenuItem(text = { Text(if (friendRecord?.isPinned == true) "Unpin chat" else "Pin chat") }, onClick = {
                            showMenu = false
                            scope.launch(block = TogglePinFriendAction(friendRecord?.isPinned == true, userRepository, friendId))
                        })
                        // Same rule as pinning: a missing record counts as not muted.
                        DropdownMenuItem(text = { Text(if (friendRecord?.isMuted == true) "Unmute notifications" else "Mute notifications") }, onClick = {
                            showMenu = false
                            scope.launch(block = ToggleMuteFriendAction(friendRecord?.isMuted == true, userRepository, friendId))
                        })
                        // Opens the picker with no preview, so "Set wallpaper" stays disabled
                        // until a tile is tapped.
                        DropdownMenuItem(text = { Text("Wallpaper") }, onClick = {
                            showMenu = false
                            showWallpaperPicker.value = true
                        })
                        // Only opens the confirmation; nothing is cleared until the sheet's button
                        // is pressed.
                        DropdownMenuItem(text = { Text("Clear chat") }, onClick = {
                            showMenu = false
                            showClearChatSheet.value = true
                        })
                        // An empty target id makes this a report on the user, and the reason and
                        // notes left from an earlier report are reset.
                        DropdownMenuItem(text = { Text("Report user") }, onClick = {
                            showMenu = false
                            reportTargetMessageId.value = ""
                            selectedReason.value = ""
                            reportNotes.value = ""
                            showReportSheet.value = true
                        })
                        // Only my own block decides the label. When only the friend has blocked
                        // me, the item still reads "Block user" and blocks in turn.
                        DropdownMenuItem(text = { Text(if (blockStatus.blockedByMe) "Unblock user" else "Block user", color = RonovaDanger) }, onClick = {
                            showMenu = false
                            if (blockStatus.blockedByMe) {
                                scope.launch(block = UnblockFriendAction(userRepository, friendId))
                            } else {
                                // Unlike unblocking, the block action is built and invoked inside
                                // the coroutine.
                                scope.launch { BlockFriendAction(userRepository, friendId)() }
                            }
                        })
                    }
                }
            }

            // Messages; a long press on the background opens the wallpaper picker
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(Unit, WallpaperTapDetector(showWallpaperPicker)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are keyed by message id, so a row keeps its place and state when the list
                // updates.
                items(
                    count = messages.size,
                    key = ItemKeyAt({ (it as ChatMessage).id }, messages),
                    contentType = ItemContentTypeAt(NullContentType, messages)
                ) { index ->
                    val message = messages[index]
                    // Decides both alignment and bubble color: my messages sit at the end in the
                    // accent color, the friend's at the start.
                    val isSentByMe = message.senderId == userId
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = if (isSentByMe) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        // A deleted sticker falls through to the bubble branch, so its deleted
                        // state is drawn like any other message.
                        if (message.isSticker && !message.isDeleted) {
                            SubcomposeAsyncImage(
                                model = StickerCatalogue.getUrlById(message.stickerAssetReference) ?: StickerCatalogue.getUrlById(message.stickerId),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(120.dp)
                                    .combinedClickable(onClick = NoOpAction, onLongClick = SelectMessageAction(message, selectedMessageForAction))
                                    .semantics { contentDescription = "Sticker" },
                                loading = loadingPlaceholder(accentColor),
                                error = errorPlaceholder(StickerCatalogue.getById(message.stickerId)?.label ?: "Sticker")
                            )
                        } else {
                            // Bubbles are capped at 280dp wide so long text wraps instead of
                            // spanning the row.
                            Column(
                                modifier = Modifier
                                    .widthIn(max = 280.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(if (isSentByMe) accentColor else BubbleReceived)
                                    .combinedClickable(onClick = NoOpAction, onLongClick = SelectMessageAction(message, selectedMessageForAction))
                            ) {
                                // The time is formatted as hours and minutes with a marker, for
                                // example "3:07 PM". A message still waiting for its server time
                                // gets an empty time.
                                ChatMessageColumnContent(
                                    message = message,
                                    isSentByMe = isSentByMe,
                                    viewingFullscreenImage = viewingFullscreenImage,
                                    timeText = message.createdAt?.let { SimpleDateFormat("h:mm a", Locale.getDefault()).format(it.toDate()) } ?: ""
                                )
                            }
                        }
                    }
                }
            }

            // The snackbar host sits between the list and the input, so the upload errors shown
            // above appear just over the input row.
            ThemedSnackbarHost(hostState = LocalSnackbarHostState.current)
            // Input row, or the blocked notice in its place
            if (blockStatus.isAnyBlocked) {
                // When either side has blocked, this notice takes the place of the input row, so
                // nothing can be typed or sent.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The wording tells apart my own block from a block by the friend.
                    Text(
                        text = if (blockStatus.blockedByMe) "You blocked this user. Unblock to send messages." else "Messaging is unavailable because this conversation is blocked.",
                        style = MaterialTheme.typography.bodyMedium.copy(color = RonovaTextSecondary)
                    )
                    if (blockStatus.blockedByMe) {
                        // The unblock runs in the composition scope. The notice gives way to the
                        // input row once the block status emits the change.
                        TextButton(onClick = { scope.launch { unblockRecipient(userRepository, friendId) } }) {
                            Text("Unblock", color = accentColor, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Opens the sticker sheet; a tap on a sticker there sends it.
                    IconButton(onClick = { showStickerPicker = true }) {
                        Icon(imageVector = Icons.Default.EmojiEmotions, contentDescription = "Stickers", tint = RonovaTextSecondary)
                    }
                    // ImageOnly limits the picker to images, which the callback uploads.
                    IconButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Icon(imageVector = Icons.Default.Image, contentDescription = "Send photo", tint = RonovaTextSecondary)
                    }
                    // The field grows to at most four lines, then scrolls.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Type a message") },
                        maxLines = 4,
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accentColor)
                    )
                    // The text is trimmed before sending. For example, "  hi  " is sent as "hi",
                    // while "   " trims to empty and nothing happens.
                    IconButton(onClick = {
                        // Blank input sends nothing.
                        val trimmed = inputText.trim()
                        if (trimmed.isNotEmpty()) {
                            // The field is cleared before the launch, so it empties at once and a
                            // second tap cannot send the same text again.
                            inputText = ""
                            // The trimmed copy is captured, so typing during the send does not
                            // change what is sent.
                            scope.launch { sendChatMessage(chatRepository, chatId, friendId, userProfile, trimmed) }
                        }
                    }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = accentColor)
                    }
                }
            }
        }

        // Full-screen photo viewer: pinch to zoom, pan, drag down to close
        viewingFullscreenImage.value?.let { photo ->
            val scale = remember(photo) { mutableStateOf(1f) }
            // Offsets are remembered per photo, like the scale, so opening another photo starts
            // centered and unzoomed.
            val offsetX = remember(photo) { mutableStateOf(0f) }
            // Pan state is written by the gesture detector and read by graphicsLayer on the image.
            val offsetY = remember(photo) { mutableStateOf(0f) }
            // The pointer input is keyed on the photo, so the detector restarts for a new photo.
            // It also gets the viewer holder, so it can close the viewer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(photo) { detectZoomAndPan(scale, offsetX, offsetY, viewingFullscreenImage) }
            ) {
                // Fit keeps the whole photo visible at scale 1; zoom and pan are applied on top
                // through graphicsLayer.
                ChatImageBubble(
                    imageUrl = photo.imageUrl.orEmpty(),
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offsetX.value,
                            translationY = offsetY.value
                        ),
                    onClick = NoOpAction,
                    contentScale = ContentScale.Fit
                )
                // The controls row is drawn after the image, so it stays on top and does not move
                // with zoom or pan.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Closes the viewer by clearing the holder, the same as the viewer's back
                    // handler.
                    IconButton(onClick = { viewingFullscreenImage.value = null }) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                    // Only the sender gets the delete button; it opens the photo confirm sheet.
                    if (photo.senderId == userId) {
                        IconButton(onClick = { showDeletePhotoConfirmSheet.value = photo }) {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete photo", tint = Color.White)
                        }
                    }
                }
            }
        }
    }

    // Long-press actions on a message
    selectedMessageForAction.value?.let { msg ->
        val isMine = msg.senderId == userId
        // Dismissing the sheet clears the selection; each action clears it too before opening its
        // own sheet.
        AppModalSheet(onDismissRequest = { selectedMessageForAction.value = null }) {
            // Edit is offered only for my own text messages that are not deleted. Photos, stickers
            // and deleted messages cannot be edited.
            if (isMine && !msg.isImage && !msg.isSticker && !msg.isDeleted) {
                ListItem(
                    headlineContent = { Text(text = "Edit", color = RonovaTextPrimary) },
                    modifier = Modifier.clickable {
                        // The message is moved to targetActionMessage and the edit text is filled
                        // before the action sheet closes, so the edit sheet opens on that message.
                        targetActionMessage.value = msg
                        editText = msg.text
                        selectedMessageForAction.value = null
                        showEditMessageSheet.value = true
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Edit, contentDescription = null, tint = accentColor) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
            // Delete is offered for every message; the confirm sheet then decides between deleting
            // for me and for everyone.
            ListItem(
                headlineContent = { Text(text = "Delete", color = MaterialTheme.colorScheme.error) },
                modifier = Modifier.clickable {
                    targetActionMessage.value = msg
                    selectedMessageForAction.value = null
                    showDeleteConfirmSheet.value = true
                },
                leadingContent = { Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // Reporting is offered only on the friend's messages.
            if (!isMine) {
                ListItem(
                    headlineContent = { Text(text = "Report", color = MaterialTheme.colorScheme.error) },
                    modifier = Modifier.clickable {
                        // The message id makes this a message report; the reason and notes are
                        // reset for a fresh form.
                        reportTargetMessageId.value = msg.id
                        selectedReason.value = ""
                        reportNotes.value = ""
                        selectedMessageForAction.value = null
                        showReportSheet.value = true
                    },
                    leadingContent = { Icon(imageVector = Icons.Default.Flag, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }
    }

    // Both the flag and the target are needed; if the target is cleared, the sheet disappears even
    // while the flag is set.
    if (showEditMessageSheet.value) targetActionMessage.value?.let { msg ->
        AppModalSheet(
            onDismissRequest = { showEditMessageSheet.value = false; targetActionMessage.value = null },
            title = "Edit message",
            primaryButtonText = "Save",
            onPrimaryClick = { scope.launch { updateEditedMessage(chatRepository, chatId, msg, editText, showEditMessageSheet, targetActionMessage) } },
            cancelButtonText = "Cancel"
        ) {
            // The field is seeded with the message text when Edit is chosen. Saving passes its
            // current value along with the holders the helper resets.
            OutlinedTextField(
                value = editText,
                onValueChange = { editText = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accentColor)
            )
        }
    }

    // Same rule as editing: the sheet needs both the flag and a target message.
    if (showDeleteConfirmSheet.value) targetActionMessage.value?.let { msg ->
        AppModalSheet(
            onDismissRequest = { showDeleteConfirmSheet.value = false; targetActionMessage.value = null },
            title = "Delete message?",
            primaryButtonText = "Delete for me",
            primaryButtonDanger = true,
            onPrimaryClick = { scope.launch { deleteMessageForMe(chatRepository, chatId, msg, userId, showDeleteConfirmSheet, targetActionMessage) } },
            cancelButtonText = "Cancel"
        ) {
            // Only the sender can delete a message for everyone.
            if (msg.senderId == userId) {
                Button(
                    onClick = { scope.launch { deleteMessageForEveryone(chatRepository, chatId, msg, userId, showDeleteConfirmSheet, targetActionMessage) } },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RonovaDanger),
                    modifier = Modifier.fillMaxWidth().height(50.dp)
                ) {
                    // The danger color marks this as the wider of the two deletions.
                    Text("Delete for everyone", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The sheet shows while a photo is held. Its delete helper gets both the sheet holder and the
    // viewer holder.
    showDeletePhotoConfirmSheet.value?.let { photo ->
        AppModalSheet(
            onDismissRequest = { showDeletePhotoConfirmSheet.value = null },
            title = "Delete photo?",
            primaryButtonText = "Delete",
            primaryButtonDanger = true,
            onPrimaryClick = { scope.launch { deletePhotoMessage(chatRepository, chatId, photo, showDeletePhotoConfirmSheet, viewingFullscreenImage) } },
            cancelButtonText = "Cancel"
        )
    }

    // One sheet serves both user and message reports; the target id chooses which.
    if (showReportSheet.value) {
        // Submit stays disabled until a reason is chosen, and the sheet shows loading while
        // isSubmittingReport is true.
        AppModalSheet(
            onDismissRequest = { showReportSheet.value = false },
            title = if (reportTargetMessageId.value.isEmpty()) "Report $liveDisplayName" else "Report message",
            primaryButtonText = "Submit",
            primaryButtonDanger = true,
            primaryButtonEnabled = selectedReason.value.isNotEmpty(),
            isLoading = isSubmittingReport.value,
            onPrimaryClick = {
                isSubmittingReport.value = true
                scope.launch {
                    // The live display name is sent with the report, not my nickname for the
                    // friend.
                    ReportSubmitter(userRepository, friendId, liveDisplayName, chatId, selectedReason, reportNotes, reportTargetMessageId, showReportSheet, isSubmittingReport)()
                }
            },
            cancelButtonText = "Cancel"
        ) {
            // Picking a reason writes selectedReason, which enables Submit; the notes holder is
            // edited inside the fields.
            ReportReasonFields(selectedReason.value, { selectedReason.value = it }, reportNotes)
        }
    }

    // Confirms clearing, which hides messages for this user only.
    if (showClearChatSheet.value) {
        // After the clear, the message effect's filter hides the older messages through the chat
        // settings flow, with no reload of the messages needed.
        AppModalSheet(
            onDismissRequest = { showClearChatSheet.value = false },
            title = "Clear chat?",
            body = "Messages in this chat will be removed for you only.",
            primaryButtonText = "Clear chat",
            primaryButtonDanger = true,
            onPrimaryClick = { scope.launch { ClearChatAction(chatRepository, chatId, userId, friendId, showClearChatSheet)() } },
            cancelButtonText = "Cancel"
        )
    }

    // Saving hands the holder's current text to NicknameUpdater, which also gets the sheet flag.
    if (showRenameSheet.value) {
        AppModalSheet(
            onDismissRequest = { showRenameSheet.value = false },
            title = "Edit nickname",
            body = "Set a custom nickname for your friend. Only visible to you.",
            primaryButtonText = "Save",
            onPrimaryClick = { scope.launch { NicknameUpdater(userRepository, friendId, newNicknameInput, showRenameSheet)() } },
            cancelButtonText = "Cancel"
        ) {
            // The live name is the placeholder, showing what appears in the header when the
            // nickname is blank.
            OutlinedTextField(
                value = newNicknameInput.value,
                onValueChange = { newNicknameInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nickname") },
                placeholder = { Text(liveDisplayName) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accentColor)
            )
        }
    }

    // Sticker sheet: a grid of every catalogue sticker.
    if (showStickerPicker) {
        // The catalogue's item order sets the grid order.
        val stickers = StickerCatalogue.items
        AppModalSheet(onDismissRequest = { showStickerPicker = false }, title = "Stickers") {
            // Four fixed columns in a 320dp box; more stickers scroll inside the grid.
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.fillMaxWidth().height(320.dp)) {
                // Tiles are keyed by sticker id.
                items(count = stickers.size, key = ItemKeyAt({ (it as StickerItem).id }, stickers)) { index ->
                    val sticker = stickers[index]
                    // The label doubles as the error text and as the accessibility description.
                    SubcomposeAsyncImage(
                        model = sticker.url,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(6.dp)
                            .size(72.dp)
                            .clickable {
                                // The picker closes before the send is launched, so it does not
                                // wait on the network.
                                showStickerPicker = false
                                // The sticker is captured from this tile, so each tile sends its
                                // own item.
                                scope.launch { StickerSender(chatRepository, chatId, friendId, userProfile, sticker)() }
                            }
                            .semantics { contentDescription = sticker.label },
                        loading = loadingPlaceholder(accentColor),
                        error = errorPlaceholder(sticker.label)
                    )
                }
            }
        }
    }

    // Wallpaper sheet: tapping a tile previews it behind the sheet, and "Set wallpaper" keeps it.
    if (showWallpaperPicker.value) {
        // The catalogue's item order sets the grid order.
        val wallpapers = WallpaperCatalogue.items
        // Dismissing clears the preview, so the background goes back to the selected or stored
        // wallpaper.
        AppModalSheet(
            onDismissRequest = { showWallpaperPicker.value = false; previewWallpaper.value = null },
            title = "Chat wallpaper",
            primaryButtonText = "Set wallpaper",
            primaryButtonEnabled = previewWallpaper.value != null,
            onPrimaryClick = {
                // Stored for this chat only; the shown wallpaper follows the selection at once.
                previewWallpaper.value?.let { item ->
                    SelectWallpaperAction(item, selectedWallpaper)()
                    // Also saved per chat id for later visits; this session shows it through
                    // selectedWallpaper, since the stored URL is not read again.
                    WallpaperManager.setChatWallpaper(context, chatId, item.url, item.id)
                }
                previewWallpaper.value = null
                showWallpaperPicker.value = false
            },
            cancelButtonText = "Cancel"
        ) {
            // Three fixed columns in a 360dp box.
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxWidth().height(360.dp)) {
                // Tiles are keyed by wallpaper id.
                items(count = wallpapers.size, key = ItemKeyAt({ (it as WallpaperItem).id }, wallpapers)) { index ->
                    val item = wallpapers[index]
                    // The border is drawn on the tile equal to the current preview, so exactly one
                    // tile is highlighted, or none before any tap.
                    SubcomposeAsyncImage(
                        model = item.url,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(4.dp)
                            .height(140.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                width = 2.dp,
                                color = if (previewWallpaper.value == item) accentColor else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable(onClick = PreviewWallpaperAction(item, previewWallpaper))
                            .semantics { contentDescription = item.title },
                        contentScale = ContentScale.Crop,
                        loading = loadingPlaceholder(accentColor),
                        error = errorPlaceholder(item.title)
                    )
                }
            }
        }
    }
}
