/*
 * Function object that returns null as the key for every item.
 */
package com.example.ui.chat

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
