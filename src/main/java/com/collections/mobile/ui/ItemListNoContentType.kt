/*
 * Returns null for every item, so all items share one content type.
 */
package com.collections.mobile.ui

object ItemListNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
