package com.example.ui.chat

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
