package com.garnolia.fluentrevise.ui.screen.home

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garnolia.fluentrevise.data.model.LearningSettings

import kotlin.jvm.internal.Lambda

/**
 * Applies new learning settings and stops a running overlay service so it does not keep running on
 * the old settings.
 */
internal class FilterDialogConfirmLambda(private val viewModel: HomeViewModel, 
                                         private val context: Context, 
                                         private val isServiceRunningDelegate: State<Boolean>, 
                                         private val showFilterDialogDelegate: MutableState<Boolean>) : Lambda<Unit>(1), (LearningSettings) -> Unit {
    override operator fun invoke(newSettings: LearningSettings) {
        this.viewModel.updateLearningSettings(newSettings)
        // The service is stopped only, never restarted here; starting it again is left to the
        // start/stop action.
        if (this.isServiceRunningDelegate.value) {
            val forName = Class.forName("com.garnolia.fluentrevise.service.VocabularyOverlayService")
            context.stopService(Intent(context, forName))
        }
        // The dialog is closed after the update and stop calls run.
        this.showFilterDialogDelegate.value = false
    }
}
