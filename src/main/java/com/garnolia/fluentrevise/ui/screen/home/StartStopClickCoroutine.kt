/*
 * Handles the start action: it first checks the view model's usage limit, then prepares vocabulary
 * and, only on SUCCESS, starts the overlay foreground service and records one use.
 */
package com.garnolia.fluentrevise.ui.screen.home

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.garnolia.fluentrevise.service.VocabularyOverlayService

suspend fun startStopClickCoroutine(viewModel: HomeViewModel, context: Context) {
    // A denied check shows its message, or a fixed fallback when the message is null, and returns
    // before any preparation is attempted.
    val (isAllowed, message) = viewModel.checkUsageLimit()
    if (!isAllowed) {
        Toast.makeText(context, message ?: "Hết lượt dùng hôm nay", Toast.LENGTH_LONG).show()
        return
    }
    when (viewModel.prepareBackgroundLearning()) {
        PreparationStatus.SUCCESS -> {
            context.startForegroundService(Intent(context, VocabularyOverlayService::class.java))
            // Counted only after the service start call, so EMPTY and ERROR outcomes consume no
            // usage.
            viewModel.incrementUsage()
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
