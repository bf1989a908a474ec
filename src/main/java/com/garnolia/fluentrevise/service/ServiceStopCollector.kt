package com.garnolia.fluentrevise.service

import kotlinx.coroutines.flow.FlowCollector

private class ServiceStopCollector(
    private val service: VocabularyOverlayService
) : FlowCollector<Boolean> {
    // ✅ Khi nhận tín hiệu thông báo cần dừng dịch vụ
    override suspend fun emit(value: Boolean) {
        // Only a false value stops the service; a true value is ignored.
        if (value) return

        service.stopSelf()
    }
}
