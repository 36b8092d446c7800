/*
 * Sorts notifications newest first by whole seconds; a missing timestamp counts as zero, so it
 * sorts last.
 */
package com.example.data.repository

import com.example.data.model.AppNotification

internal class NotificationCreatedAtComparator : Comparator<AppNotification> {
    override fun compare(a: AppNotification, b: AppNotification): Int =
        compareValues(b.createdAt?.seconds ?: 0L, a.createdAt?.seconds ?: 0L)
}
