/*
 * Maps a list index to the content type of the element at that index.
 */
package com.collections.mobile.ui

private class ItemListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
