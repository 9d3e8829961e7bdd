/*
 * Content-type function that ignores its argument and gives every element a null type.
 */
package com.collections.mobile.ui

private object ItemListNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
