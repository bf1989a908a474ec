/*
 * Yields the last visible list item's index, or null if none is visible.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.lazy.LazyListState

private class LastVisibleItemIndex(
    private val listState: LazyListState,
) : () -> Int? {
    override fun invoke(): Int? = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
}
