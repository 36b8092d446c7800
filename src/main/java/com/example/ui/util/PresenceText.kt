/*
 * Turns raw presence fields into a Presence value and renders a last-seen timestamp as text.
 * lastSeenText steps from minutes to hours to a yesterday or month-day date as the gap grows.
 */
package com.example.ui.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun resolvePresence(
    state: String?,
    lastChanged: Long?,
    heartbeat: Long?,
    serverNowMs: Long
): Presence {
    // Hidden wins over any timestamps.
    if (state == "hidden") return Presence.Hidden
    // "online" only counts while the heartbeat is younger than 90 s.
    if (state == "online" && heartbeat != null && (serverNowMs - heartbeat) < 90_000L) {
        return Presence.Online
    }
    // Offline keeps the newer timestamp: lastChanged 1000 and heartbeat 5000 give 5000; absent or
    // non-positive values give null.
    val last = listOfNotNull(lastChanged, heartbeat).maxOrNull()
    return Presence.Offline(last?.takeIf { it > 0L })
}

fun lastSeenText(nowMs: Long, lastSeenMs: Long?): String {
    if (lastSeenMs == null || lastSeenMs <= 0L) return "Offline"
    // Clamped so a future lastSeenMs reads as just now.
    val diffMs = (nowMs - lastSeenMs).coerceAtLeast(0L)
    val mins = diffMs / 60_000L
    if (mins < 1L) return "Last seen just now"
    if (mins < 60L) return "Last seen ${mins} minute${if (mins != 1L) "s" else ""} ago"
    val hours = mins / 60L
    if (hours < 24L) return "Last seen ${hours} hour${if (hours != 1L) "s" else ""} ago"

    val cal = Calendar.getInstance().apply { timeInMillis = lastSeenMs }
    val today = Calendar.getInstance().apply { timeInMillis = nowMs }
    val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
    val timeStr = timeFmt.format(Date(lastSeenMs))
    // Moving today back a day makes the check test for yesterday's date.
    today.add(Calendar.DAY_OF_YEAR, -1)
    val sameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    return if (sameDay) "Last seen yesterday at $timeStr"
    else "Last seen ${SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(lastSeenMs))} at $timeStr"
}
