// Block list screen: the users this user has blocked, each with Unblock.
package com.example.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.UserRepository
import com.example.ui.components.ScreenTopBar
import com.example.ui.components.LocalSnackbarHostState
import com.example.ui.components.ThemedSnackbarHost
import com.example.ui.components.UserAvatar
import com.example.ui.friends.UnblockUserAction
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary

/**
 * Lists the users this user has blocked, collected from observeBlockedUsers, each with an Unblock
 * button. The list updates whenever the flow emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockListScreen(
    userId: String,
    userRepository: UserRepository,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val accentColor = LocalAccentColor.current
    // remember(userId) keeps the same flow object across recompositions, so collectAsState does
    // not subscribe again each time. A new flow is created only when userId changes. Starting from
    // an empty list means "No blocked users" shows until the first emission.
    val blockedUsers by remember(userId) { userRepository.observeBlockedUsers(userId) }.collectAsState(initial = emptyList())

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar("Block list", onBack) },
        snackbarHost = { ThemedSnackbarHost(hostState = LocalSnackbarHostState.current) }
    ) { paddingValues ->
        if (blockedUsers.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text("No blocked users", color = ronovaTextSecondary, fontSize = 14.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // Each entry supplies friendName, friendAvatar and friendId.
                items(blockedUsers) { blocked ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A blank avatar is passed as null. A blank name becomes "Ronova User"
                        // here and in the label next to it, so the two always agree.
                        UserAvatar(
                            avatarUrl = blocked.friendAvatar.takeIf { it.isNotBlank() },
                            displayName = blocked.friendName.ifBlank { "Ronova User" },
                            size = 44.dp
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // weight(1f) gives the name the spare width, which pushes the Unblock
                        // button to the row's end.
                        Text(
                            blocked.friendName.ifBlank { "Ronova User" },
                            color = ronovaTextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // The UnblockUserAction is built with this row's friendId and used
                        // directly as the click handler.
                        OutlinedButton(onClick = UnblockUserAction(scope, userRepository, blocked.friendId)) {
                            Text("Unblock", color = accentColor)
                        }
                    }
                }
            }
        }
    }
}
