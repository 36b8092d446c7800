package com.example.ui.chat

private class ItemKeyAt(
	private val key: Function1<Any?, Any>,
	private val items: List<Any?>,
) : Function1<Int, Any> {
	/**
	 * Turns a position into the key of items[index]. An index outside items throws
	 * IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
