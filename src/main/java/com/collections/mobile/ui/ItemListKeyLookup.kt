/*
 * Maps a list index to the key computed for the element at that index.
 */
package com.collections.mobile.ui

private class ItemListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
