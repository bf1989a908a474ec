package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance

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
            isLoading(isLoadingDelegate) && vocabularies(vocabulariesDelegate).isEmpty() -> {
                LazyColumn.items(count = 5, itemContent = `ComposableSingletons$HomeScreenKt`.INSTANCE.`getLambda_1$app_release`())
            }
            // Not loading and still empty shows a single empty-state row, which reads the error
            // flag to choose what to show.
            !isLoading(isLoadingDelegate) && vocabularies(vocabulariesDelegate).isEmpty() -> {
                LazyColumn.item(content = composableLambdaInstance(1496111881, true, EmptyStateItemLambda(this.isErrorDelegate)) as @Composable LazyItemScope.() -> Unit)
            }
            else -> {
                // The row count is read from the same state the item lambda indexes, so both see
                // the same list size.
                LazyColumn.items(count = vocabularies(this.vocabulariesDelegate).size, itemContent = composableLambdaInstance(-1300874624, true, VocabularyItemLambda(this.vocabulariesDelegate, this.selectedIdsDelegate, this.viewModel)) as @Composable LazyItemScope.(Int) -> Unit)
                // Extra trailing item while more vocabulary is still loading
                if (isLoading(this.isLoadingDelegate) && vocabularies(this.vocabulariesDelegate).isNotEmpty()) {
                    LazyColumn.item(content = `ComposableSingletons$HomeScreenKt`.INSTANCE.`getLambda_2$app_release`())
                }
            }
        }
    }
}
