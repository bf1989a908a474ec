/*
 * Suspending helper that reloads the service's vocabulary list, so it must run in a coroutine.
 */
package com.garnolia.fluentrevise.service

private suspend fun endSessionInit(service: VocabularyOverlayService) {
    service.initializeVocabularyList()
}
