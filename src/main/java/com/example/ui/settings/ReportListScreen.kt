// Report list screen: the reports this user submitted, newest first, with reason, person and status.
package com.example.ui.settings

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.UserRepository
import com.example.ui.components.ScreenTopBar
import com.example.ui.theme.LocalAccentColor
import com.example.ui.theme.ronovaTextPrimary
import com.example.ui.theme.ronovaTextSecondary

/**
 * Shows the reports this user submitted, collected from observeMyReports, as one card each. A card
 * shows the reason, the status, and the reported person's name and id. It updates whenever the
 * flow emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportListScreen(
    userId: String,
    userRepository: UserRepository,
    onBack: () -> Unit
) {
    val accentColor = LocalAccentColor.current
    // The flow is remembered per userId, so recomposition does not start a new subscription. The
    // empty initial value shows the empty state until data arrives.
    val reports by remember(userId) { userRepository.observeMyReports(userId) }.collectAsState(initial = emptyList())

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar("Report list", onBack) }
    ) { paddingValues ->
        if (reports.isEmpty()) {
            // This empty state covers both the time before the first emission and a user with no
            // reports.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text("No reports yet", color = ronovaTextSecondary, fontSize = 14.sp)
            }
        } else {
            // Uses 16dp of padding on every side of the list and 10dp between cards.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each report becomes its own card in list order.
                items(reports) { report ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) lets a long reason take the spare width and wrap,
                                // while the status keeps its own width at the right.
                                Text(report.reason, color = ronovaTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // The status string is shown as stored, in the accent colour.
                                Text(report.status, color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // Joins the name and the effective id with a middle dot. For example,
                            // a name of Sam and an id of ABC123 shows as "Sam · ABC123".
                            Text(
                                "${report.reportedUserName} · ${report.getEffectiveReportedFriendId()}",
                                color = ronovaTextSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
