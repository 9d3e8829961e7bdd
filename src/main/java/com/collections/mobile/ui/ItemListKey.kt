/*
 * Maps an item-list index to the key computed from the item at that position.
 */
package com.collections.mobile.ui

class ItemListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
