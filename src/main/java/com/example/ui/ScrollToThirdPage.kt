/*
 * Animates a pager to index two, suspending until the animation ends.
 */
package com.example.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToThirdPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
