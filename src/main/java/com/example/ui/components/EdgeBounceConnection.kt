package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

// BouncyPager's nested-scroll connection: a drag past the first or last page moves bounceState
// (at half speed, up to maxOverscrollPx), which springs back to 0 on release. onEdgeReached runs
// once per edge hit.
class EdgeBounceConnection(
    private val bounceState: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val maxOverscrollPx: Float,
    private val onEdgeReached: () -> Unit
) : NestedScrollConnection {
    private var offset = 0f
    private var edgeReported = false

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // While stretched, a drag back toward the pages first undoes the stretch.
        if (source != NestedScrollSource.UserInput || offset == 0f || sign(available.x) == sign(offset)) return Offset.Zero
        val consumed = if (abs(available.x) >= abs(offset)) -offset else available.x
        moveTo(offset + consumed)
        return Offset(consumed, 0f)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // What the pager could not use is a drag past its edge.
        if (source != NestedScrollSource.UserInput || available.x == 0f) return Offset.Zero
        if (!edgeReported) {
            edgeReported = true
            onEdgeReached()
        }
        moveTo((offset + available.x * 0.5f).coerceIn(-maxOverscrollPx, maxOverscrollPx))
        return Offset(available.x, 0f)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        edgeReported = false
        if (offset != 0f) {
            offset = 0f
            scope.launch { bounceState.animateTo(0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)) }
        }
        return Velocity.Zero
    }

    private fun moveTo(value: Float) {
        offset = value
        scope.launch { bounceState.snapTo(value) }
    }
}
