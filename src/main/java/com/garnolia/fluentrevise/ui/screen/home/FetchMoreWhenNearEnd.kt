package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.State
import com.garnolia.fluentrevise.data.model.Vocabulary
import kotlinx.coroutines.flow.FlowCollector

private class FetchMoreWhenNearEnd(
    private val viewModel: HomeViewModel,
    private val vocabularies: State<List<Vocabulary>>,
) : FlowCollector<Int?> {
    override suspend fun emit(lastIndex: Int?) {
        val total = vocabularies.value.size
        // With 20 items, any last visible index from 15 upward asks for the next page; null or an
        // empty list never triggers a fetch.
        if (lastIndex != null && total > 0 && lastIndex >= total - 5) {
            // isRefresh = false asks for more items after the ones already held instead of starting
            // over.
            viewModel.fetchVocabularies(isRefresh = false)
        }
    }
}
