/*
 * Enumerates the two display modes a collection list can use.
 */
package com.collections.mobile.data

enum class CollectionListViewMode { NORMAL, QUICK }
