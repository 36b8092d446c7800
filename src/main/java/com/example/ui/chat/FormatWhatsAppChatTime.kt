// Time label of a chat-list row: clock time today, "Yesterday", the weekday within the week, else a date.
package com.example.ui.chat

import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun formatWhatsAppChatTime(ts: Timestamp): String {
    val date = ts.toDate()
    val day = Calendar.getInstance().apply { time = date }
    val probe = Calendar.getInstance()
    // Steps back from today one day at a time: 0 is today, 1 yesterday, 2 to 6 this week.
    for (daysAgo in 0..6) {
        if (day.get(Calendar.YEAR) == probe.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == probe.get(Calendar.DAY_OF_YEAR)) {
            return when (daysAgo) {
                0 -> SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
                1 -> "Yesterday"
                else -> SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
            }
        }
        probe.add(Calendar.DAY_OF_YEAR, -1)
    }
    return SimpleDateFormat("M/d/yy", Locale.getDefault()).format(date)
}
