/*
 * Animates a pager to a caller-chosen page index, suspending until done.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
