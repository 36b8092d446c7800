package com.example.ui.chat

// Default content type for lazy list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares the same content type.
     */
    override fun invoke(it: Any?) = null
}
