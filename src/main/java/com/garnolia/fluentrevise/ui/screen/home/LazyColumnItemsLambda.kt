/*
 * Fills the home screen's lazy list with one of three layouts: five placeholder rows on a first
 * load, a single empty or error item, or one row per vocabulary entry with an optional spinner row
 * after them.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnolia.fluentrevise.data.model.Vocabulary

/**
 * Builds the home list from loading, vocabulary, error and selection state; each state is read
 * when the list content runs, not when this object is built.
 */
internal class LazyColumnItemsLambda(private val isLoading: State<Boolean>, 
                                     private val vocabularies: State<List<Vocabulary>>, 
                                     private val isError: State<Boolean>, 
                                     private val selectedIds: State<Set<String>>, 
                                     private val viewModel: HomeViewModel) : (LazyListScope) -> Unit {
    override operator fun invoke(listScope: LazyListScope) {
        when {
            // Branches are tried in order, so loading with no entries yet draws the fixed five
            // skeletons, as on a fresh screen before the first results arrive.
            isLoading.value && vocabularies.value.isEmpty() -> {
                listScope.items(count = 5) { VocabularyItemSkeleton() }
            }
            // Not loading and still empty covers both a list with no results and a failed load;
            // EmptyStateItem receives the error state itself rather than a copied boolean.
            !isLoading.value && vocabularies.value.isEmpty() -> {
                listScope.item { with(EmptyStateItem(isError)) { Content() } }
            }
            else -> {
                // Rows are addressed by index, and each row builds a VocabularyListItem over the
                // shared states and view model instead of being handed a copied entry.
                listScope.items(count = vocabularies.value.size) { index ->
                    with(VocabularyListItem(vocabularies, selectedIds, viewModel)) { Content(index) }
                }
                // Extra trailing item while more vocabulary is still loading
                if (isLoading.value && vocabularies.value.isNotEmpty()) {
                    listScope.item {
                        // The spinner is centred in a full-width padded row, so it sits below the
                        // last entry.
                        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}
