/*
 * Animates a tab pager to index one, suspending until it settles.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPageOfTabs(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
