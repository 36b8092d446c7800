/*
 * Animates a pager to index one, suspending until the animation ends.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
