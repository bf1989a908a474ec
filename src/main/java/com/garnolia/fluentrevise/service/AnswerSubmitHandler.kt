/*
 * Handles the keyboard action on the answer field. A blank answer only raises the error flag.
 * Otherwise the input is matched against the definition or the term, chosen by
 * learningSettings.displayFirstEnglish, and the service is told whether it was right.
 */
package com.garnolia.fluentrevise.service

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.garnolia.fluentrevise.data.model.VocabularyItem
import com.garnolia.fluentrevise.utils.VocabularyHelper

internal class AnswerSubmitHandler(
    private val vocab: VocabularyItem,
    private val service: VocabularyOverlayService,
    private val userInput: MutableState<String>,
    private val isError: MutableState<Boolean>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        val userAnswer = userInput.value.trim()
        // A whitespace-only answer counts as blank, so the service is not called and the typed
        // text stays in the field.
        if (userAnswer.isEmpty()) {
            isError.value = true; return
        }

        val matchesDefinition = VocabularyHelper.isAnswerCorrect(vocab.definition ?: "", userInput.value)

        val matchesTerm = VocabularyHelper.isAnswerCorrect(vocab.term ?: "", userInput.value)

        // English shown first: the answer is checked against the definition, otherwise against the term
        val isCorrect = if (service.learningSettings.displayFirstEnglish) matchesDefinition else matchesTerm

        if (isCorrect) {
            service.handleCorrectAnswer()
        } else {
            service.handleIncorrectAnswer()
            isError.value = true
            userInput.value = ""
        }
    }
}
