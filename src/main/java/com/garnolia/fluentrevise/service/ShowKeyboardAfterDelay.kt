package com.garnolia.fluentrevise.service

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Gives focus to the input field and then opens the soft keyboard.
 */
internal suspend fun showKeyboardAfterDelay(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?
) {
    delay(100) // Đợi một chút để đảm bảo UI đã sẵn sàng
    // Focus is requested first so the keyboard opens for this field.
    focusRequester.requestFocus()
    // Does nothing if no keyboard controller is available.
    keyboardController?.show() // Hiển thị bàn phím
}
