/*
 * Turns a span rule that reads item values into the index-based span function a lazy grid takes.
 */
package com.example.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
	private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
	private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	/**
	 * The grid's index picks the value from items, so the list must follow the grid's item order.
	 */
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
		span(scope, items[index])
}
