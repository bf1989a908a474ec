/*
 * Settings dialog for LearningSettings with four switches, a stepper for the number of memory
 * layers and a menu for the speech language. Every control writes into one local edited copy
 * through the data-class copy method, so nothing is stored until the caller acts on onConfirm.
 * Whether and when the dialog goes away is also left to the caller.
 */
package com.garnolia.fluentrevise.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.service.VocabularyOverlayService

/**
 * Edits a copy of the settings; only "Lưu" hands the edited copy to onConfirm.
 */
@Composable
fun FilterDialog(settings: LearningSettings, onDismiss: () -> Unit, onConfirm: (LearningSettings) -> Unit) {
    // Keyed on settings, so a different settings value from the caller discards unsaved edits and
    // starts again from the new value.
    var edited by remember(settings) { mutableStateOf(settings) }
    var languageMenu by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cài đặt học") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Each switch replaces edited with a copy that differs in one field, and that new
                // value recomposes the whole dialog.
                SettingSwitch("Hiện tiếng Anh trước", edited.displayFirstEnglish) { edited = edited.copy(displayFirstEnglish = it) }
                SettingSwitch("Ẩn từ", edited.hideWord) { edited = edited.copy(hideWord = it) }
                SettingSwitch("Đọc nội dung", edited.readContent) { edited = edited.copy(readContent = it) }
                SettingSwitch("Ghi nhớ sâu", edited.deepMemoryEnabled) { edited = edited.copy(deepMemoryEnabled = it) }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Số lớp ghi nhớ")
                    // Minus clamps at 1: 3 becomes 2, and 1 stays 1.
                    TextButton(onClick = { edited = edited.copy(deepMemoryLayers = (edited.deepMemoryLayers - 1).coerceAtLeast(1)) }) { Text("-") }
                    Text("${edited.deepMemoryLayers}")
                    TextButton(onClick = { edited = edited.copy(deepMemoryLayers = edited.deepMemoryLayers + 1) }) { Text("+") }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Ngôn ngữ đọc")
                    TextButton(onClick = { languageMenu = true }) { Text(edited.ttsLanguage) }
                    DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }) {
                        // The menu entries are exactly the keys of the overlay service's language
                        // map, in that map's iteration order. Choosing one also closes the menu.
                        VocabularyOverlayService.languageMap.keys.forEach { language ->
                            DropdownMenuItem(text = { Text(language) }, onClick = {
                                edited = edited.copy(ttsLanguage = language)
                                languageMenu = false
                            })
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(edited) }) { Text("Lưu") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy") } }
    )
}

/**
 * Label on the left and switch on the right; the switch moves only when the caller passes back the
 * new checked value.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(label)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
