package com.example.ui.chat

private class ItemContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : Function1<Int, Any?> {
	/**
	 * Gives the content type of items[index]. An index out of range throws.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
