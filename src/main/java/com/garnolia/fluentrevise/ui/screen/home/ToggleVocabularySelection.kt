/*
 * Checkbox callback flipping one vocabulary's selection by id; the passed checked value is
 * ignored.
 */
package com.garnolia.fluentrevise.ui.screen.home

import com.garnolia.fluentrevise.data.model.Vocabulary

internal class ToggleVocabularySelection(
    private val viewModel: HomeViewModel,
    private val vocab: Vocabulary,
) :
    (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        viewModel.toggleVocabularySelection(vocab.id)
    }
}
