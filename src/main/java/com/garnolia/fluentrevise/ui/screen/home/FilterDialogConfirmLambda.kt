/*
 * Saves the settings chosen in the filter dialog through the view model, stops the overlay service
 * if the observed running flag is true, then closes the dialog by clearing the shared flag.
 */
package com.garnolia.fluentrevise.ui.screen.home

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.service.VocabularyOverlayService

internal class FilterDialogConfirmLambda(private val viewModel: HomeViewModel, 
                                         private val context: Context, 
                                         private val isServiceRunning: State<Boolean>, 
                                         private val showFilterDialog: MutableState<Boolean>) : (LearningSettings) -> Unit {
    override operator fun invoke(newSettings: LearningSettings) {
        viewModel.updateLearningSettings(newSettings)
        // Read at confirm time, so the stop depends on whether the service runs when the user
        // confirms.
        if (isServiceRunning.value) {
            context.stopService(Intent(context, VocabularyOverlayService::class.java))
        }
        showFilterDialog.value = false
    }
}
