/*
 * Animates a pager to index zero, suspending until the animation ends.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
