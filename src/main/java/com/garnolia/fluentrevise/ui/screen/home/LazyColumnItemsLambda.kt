package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnolia.fluentrevise.data.model.Vocabulary

import kotlin.jvm.internal.Lambda

/**
 * Builds the home list from loading, vocabulary, error and selection state; each delegate is read
 * when the list content runs, not when this object is built.
 */
internal class LazyColumnItemsLambda(private val isLoadingDelegate: State<Boolean>, 
                                     private val vocabulariesDelegate: State<List<Vocabulary>>, 
                                     private val isErrorDelegate: State<Boolean>, 
                                     private val selectedIdsDelegate: State<Set<String>>, 
                                     private val viewModel: HomeViewModel) : Lambda<Unit>(1), (LazyListScope) -> Unit {
    override operator fun invoke(LazyColumn: LazyListScope) {
        when {
            // Loading with nothing yet shown draws five placeholder rows, so the list is never
            // blank during the first load.
            isLoadingDelegate.value && vocabulariesDelegate.value.isEmpty() -> {
                LazyColumn.items(count = 5) { VocabularyItemSkeleton() }
            }
            // Not loading and still empty shows a single empty-state row, which reads the error
            // flag to choose what to show.
            !isLoadingDelegate.value && vocabulariesDelegate.value.isEmpty() -> {
                LazyColumn.item { with(EmptyStateItem(this@LazyColumnItemsLambda.isErrorDelegate)) { Content() } }
            }
            else -> {
                // The row count is read from the same state the item lambda indexes, so both see
                // the same list size.
                LazyColumn.items(count = this.vocabulariesDelegate.value.size) { index ->
                    with(VocabularyListItem(this@LazyColumnItemsLambda.vocabulariesDelegate, this@LazyColumnItemsLambda.selectedIdsDelegate, this@LazyColumnItemsLambda.viewModel)) { Content(index) }
                }
                // Extra trailing item while more vocabulary is still loading
                if (this.isLoadingDelegate.value && this.vocabulariesDelegate.value.isNotEmpty()) {
                    LazyColumn.item {
                        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}
