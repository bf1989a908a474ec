/*
 * Prepares background learning through the view model and reacts to the status: SUCCESS starts the
 * overlay as a foreground service and shows a short Toast, while EMPTY and ERROR only show their
 * own Toast.
 */
package com.garnolia.fluentrevise.ui.screen.home

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.garnolia.fluentrevise.service.VocabularyOverlayService

suspend fun overlayPermissionCoroutine(viewModel: HomeViewModel, context: Context) {
    // Unlike startStopClickCoroutine, this path neither checks nor increments the usage limit.
    when (viewModel.prepareBackgroundLearning()) {
        PreparationStatus.SUCCESS -> {
            context.startForegroundService(Intent(context, VocabularyOverlayService::class.java))
            Toast.makeText(context, "Ứng dụng đang chạy ngầm", Toast.LENGTH_SHORT).show()
        }
        PreparationStatus.EMPTY -> {
            Toast.makeText(context, "Bộ từ vựng trống. Vui lòng chọn bộ khác!", Toast.LENGTH_SHORT).show()
        }
        PreparationStatus.ERROR -> {
            Toast.makeText(context, "Lỗi kết nối. Không thể tải từ vựng!", Toast.LENGTH_SHORT).show()
        }
    }
}
