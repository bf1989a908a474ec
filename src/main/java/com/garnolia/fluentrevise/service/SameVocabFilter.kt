package com.garnolia.fluentrevise.service

import com.garnolia.fluentrevise.data.model.VocabularyItem

/**
 * Matches incorrect-word entries by vocabulary id, not by object identity.
 */
private class SameVocabFilter(
    private val vocab: VocabularyItem
) : (VocabularyOverlayService.IncorrectWord) -> Boolean {

    override fun invoke(p1: VocabularyOverlayService.IncorrectWord): Boolean = p1.vocab.id == vocab.id
}
