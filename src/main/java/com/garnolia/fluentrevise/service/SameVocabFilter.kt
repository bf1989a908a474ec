/*
 * Predicate that accepts incorrect-word entries whose vocab id equals the captured item's id. It
 * compares nothing else.
 */
package com.garnolia.fluentrevise.service

import com.garnolia.fluentrevise.data.model.VocabularyItem

private class SameVocabFilter(
    private val vocab: VocabularyItem
) : (VocabularyOverlayService.IncorrectWord) -> Boolean {

    override fun invoke(entry: VocabularyOverlayService.IncorrectWord): Boolean = entry.vocab.id == vocab.id
}
