/*
 * Zero-argument callback that reports a correct answer to the service, passing true.
 */
package com.garnolia.fluentrevise.service

private class CorrectAnswerCallback(
    private val service: VocabularyOverlayService
) : () -> Unit {

    override fun invoke() {
        service.handleCorrectAnswer(true)
    }
}
