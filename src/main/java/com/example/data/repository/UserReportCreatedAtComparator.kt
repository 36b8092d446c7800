/*
 * Sorts user reports newest first by seconds; a report without a timestamp counts as zero and
 * lands last.
 */
package com.example.data.repository

import com.example.data.model.UserReport

internal class UserReportCreatedAtComparator : Comparator<UserReport> {
    override fun compare(a: UserReport, b: UserReport): Int =
        compareValues(b.createdAt?.seconds ?: 0L, a.createdAt?.seconds ?: 0L)
}
