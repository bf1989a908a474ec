/*
 * Flow collector that writes each emitted LearningSettings to the service, so the latest emission
 * replaces the earlier ones.
 */
package com.garnolia.fluentrevise.service

import com.garnolia.fluentrevise.data.model.LearningSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val service: VocabularyOverlayService
) : FlowCollector<LearningSettings> {

    override suspend fun emit(value: LearningSettings) {
        service.learningSettings = value
    }
}
