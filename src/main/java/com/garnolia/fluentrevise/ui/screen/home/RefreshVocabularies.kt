package com.garnolia.fluentrevise.ui.screen.home

private class RefreshVocabularies(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        // isRefresh = true starts the list over from the beginning rather than adding another page.
        viewModel.fetchVocabularies(isRefresh = true)
    }
}
