/*
 * Renders one row of the vocabulary list as a card. It looks up the entry by index and marks it
 * selected when its id is in the shared selection set, and ticking the card toggles that id
 * through the view model.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garnolia.fluentrevise.data.model.Vocabulary
import com.garnolia.fluentrevise.ui.components.VocabularyCard

internal class VocabularyListItem(
    private val vocabularies: State<List<Vocabulary>>,
    private val selectedIds: State<Set<String>>,
    private val viewModel: HomeViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must fall within the current list, or this lookup throws.
        val vocab = vocabularies.value[index]
        val isSelected = vocab.id in selectedIds.value
        VocabularyCard(
            count = "${vocab.vocabCount} thuật ngữ",
            title = vocab.title,
            userName = vocab.userId?.username ?: "User",
            userAvatarUrl = vocab.userId?.photo?.url,
            isSelected = isSelected,
            onCheckedChange = ToggleVocabularySelection(
                viewModel = viewModel,
                vocab = vocab,
            ),
        )
    }
}
