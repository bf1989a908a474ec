/*
 * Composable wrapper that renders the service's own OverlayContent within the caller's
 * composition.
 */
package com.garnolia.fluentrevise.service

import androidx.compose.runtime.Composable

@Composable
private fun QuizOverlayContent(service: VocabularyOverlayService) {
    service.OverlayContent()
}
