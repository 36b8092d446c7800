/*
 * Wraps a HorizontalPager so that edge overscroll shows as a springy shift. An
 * EdgeBounceConnection, fed the shared bounceState, a coroutine scope, a 56 dp pixel limit and an
 * edge callback, is attached as the pager's nested scroll connection. The graphicsLayer then reads
 * bounceState to move and stretch the whole pager.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

/**
 * A wrapper for HorizontalPager that adds a bouncing effect at the edges.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BouncyPager(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
    vibrationFeedback: Boolean = true,
    content: @Composable PagerScope.(page: Int) -> Unit
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Scope tied to this composition, handed to the connection so it can launch work on
    // bounceState.
    val scope = rememberCoroutineScope()
    // Animatable stores the current bounce translation
    val bounceState = remember { Animatable(0f) }
    
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    
    // Maximum overscroll in pixels
    val maxOverscrollPx = with(density) { 56.dp.toPx() }

    // Keyed on vibrationFeedback and the pixel limit, so the connection is rebuilt when either
    // changes, while bounceState and scope stay the same remembered instances.
    val connection = remember(vibrationFeedback, maxOverscrollPx) {
        EdgeBounceConnection(
            bounceState = bounceState,
            scope = scope,
            maxOverscrollPx = maxOverscrollPx,
            onEdgeReached = {
                if (vibrationFeedback) {
                    try {
                        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                    } catch (e: Exception) {
                        // Ignore haptic failures
                    }
                }
            }
        )
    }

    HorizontalPager(
        state = pagerState,
        modifier = modifier
            .nestedScroll(connection)
            .graphicsLayer {
                // Reading bounceState inside the graphicsLayer block lets animation updates redraw
                // the layer without recomposing the pager.
                translationX = bounceState.value
                // Slight scaling effect for a "rubber" feel
                val scale = 1f + (kotlin.math.abs(bounceState.value) / maxOverscrollPx) * 0.04f
                // Stretch grows linearly with offset: at the full 56 dp limit scale is 1.04, at
                // half it is 1.02.
                scaleX = scale
                // A positive or zero offset pins the left edge (0f) and a negative one pins the
                // right edge (1f), so the stretch comes from the side being pulled.
                transformOrigin = androidx.compose.ui.graphics.TransformOrigin(
                    if (bounceState.value >= 0) 0f else 1f,
                    0.5f
                )
            },
        pageContent = content
    )
}
