package com.example.ui.chat

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
