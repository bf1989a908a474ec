/*
 * Renders the home screen: a header with the profile avatar menu, a banner slider, a start/stop
 * control for the vocabulary overlay service, a filter dialog for learning settings, and a
 * vocabulary list that loads more pages as it scrolls. Screen data comes from HomeViewModel flows
 * plus two app-wide flows, the overlay service's running flag and network connectivity, all
 * collected with lifecycle awareness. Local remembered state only toggles the menu and dialog.
 * User actions go back out as view-model calls or Android intents. When offline, NoInternetScreen
 * replaces all content, so the header, list and dialog are not shown.
 */
package com.garnolia.fluentrevise.ui.screen.home

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garnolia.fluentrevise.FluentReviseApp
import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.service.VocabularyOverlayService
import com.garnolia.fluentrevise.ui.components.AppButton
import com.garnolia.fluentrevise.ui.components.BannerSlider
import com.garnolia.fluentrevise.ui.components.FilterDialog
import com.garnolia.fluentrevise.ui.components.ProfileMenu
import com.garnolia.fluentrevise.ui.screen.NoInternetScreen
import com.garnolia.fluentrevise.ui.theme.FluentReviseTheme
import com.garnolia.fluentrevise.ui.theme.IconTint
import com.garnolia.fluentrevise.ui.theme.LogoFluentColor
import com.garnolia.fluentrevise.ui.theme.LogoReviseColor
import com.garnolia.fluentrevise.ui.theme.TextDark
import com.garnolia.fluentrevise.utils.NetworkMonitor
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onNavigateToLearning: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: HomeViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The unchecked cast is needed because create must return the generic T, but this
            // factory only ever builds a HomeViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // The host Application must be FluentReviseApp; with any other application type
                // this cast throws ClassCastException.
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FluentReviseApp
                return HomeViewModel(application.sessionManager) as T
            }
        }
    )
) {
    // Both flags live only in composition, so a closed menu or dialog stays closed after
    // recomposition, and the flags reset when the screen leaves composition.
    var showProfileMenu by remember { mutableStateOf(false) }
    var showFilterDialog by remember { mutableStateOf(false) }

    val userData by viewModel.userData.collectAsStateWithLifecycle()
    // The State object is kept alongside the delegated value because the State itself is handed to
    // VocabularyListItem below.
    val vocabulariesState = viewModel.vocabularies.collectAsStateWithLifecycle()
    val vocabularies by vocabulariesState
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // As with vocabularies, the raw State is kept so it can be passed to EmptyStateItem.
    val isErrorState = viewModel.isError.collectAsStateWithLifecycle()
    val isError by isErrorState
    // The raw State is passed to VocabularyListItem, while selectedIds drives the start check and
    // the selected-count label.
    val selectedIdsState = viewModel.selectedVocabularyIds.collectAsStateWithLifecycle()
    val selectedIds by selectedIdsState
    // The running flag is read from VocabularyOverlayService rather than the view model, so the
    // button label, its colour and the filter restart all follow that flow.
    val isServiceRunning by VocabularyOverlayService.isRunning.collectAsStateWithLifecycle()
    // When this flow reports false, the whole Scaffold body switches to the offline screen.
    val isConnected by NetworkMonitor.isConnected.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // The result code is ignored because the overlay settings screen does not report a grant.
    // Instead, canDrawOverlays is checked again once the user returns.
    val overlayPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        if (Settings.canDrawOverlays(context)) {
            // The launcher callback is not a suspend context, so overlayPermissionCoroutine is run
            // on the composition-bound scope.
            coroutineScope.launch {
                overlayPermissionCoroutine(viewModel, context)
            }
        } else {
            Toast.makeText(context, "Cần cấp quyền hiển thị đè", Toast.LENGTH_SHORT).show()
        }
    }

    // The checks run in a fixed order: stop if already running, then require a selection, then
    // require the overlay permission, and only then start. For example, with nothing selected and
    // no permission, the user sees the selection toast first and is never sent to settings.
    val handleStartStopClick: () -> Unit = {
        if (isServiceRunning) {
            val intent = Intent(context, VocabularyOverlayService::class.java)
            // Stopping uses an explicit intent for the same service class, so no view-model call
            // is involved.
            context.stopService(intent)
        } else if (selectedIds.isEmpty()) {
            Toast.makeText(context, "Vui lòng chọn ít nhất 1 bộ từ vựng", Toast.LENGTH_SHORT).show()
        } else if (!Settings.canDrawOverlays(context)) {
            // The package URI opens the overlay permission page for this app directly instead of
            // the global list.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            overlayPermissionLauncher.launch(intent)
        } else {
            coroutineScope.launch {
                // startStopClickCoroutine is only reached once a selection exists and the
                // permission is held.
                startStopClickCoroutine(viewModel, context)
            }
        }
    }

    // Listen to scroll for pagination
    LaunchedEffect(listState) {
        // Because vocabularies is a delegated State read, each emission compares against the
        // current list size, not the size at launch. snapshotFlow emits only when the last visible
        // index changes. With 20 items, reaching index 19 triggers a fetch, and staying on 19 does
        // not trigger it again. With an empty list, the threshold is -1, so any visible row, such
        // as a skeleton at index 0, triggers a fetch.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex != null && lastVisibleIndex >= vocabularies.size - 1) {
                    // isRefresh = false asks for the next page rather than a reload.
                    viewModel.fetchVocabularies(isRefresh = false)
                }
            }
    }

    // Sync button animation
    val rotationAngle = remember { Animatable(0f) }
    // The effect is keyed on isLoading. When loading turns false, the running animateTo is
    // cancelled and the icon stays at whatever angle it had reached.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            while(true) {
                // Each turn adds 360 degrees to the current value over 1000 ms with linear easing,
                // so back-to-back turns spin at a constant speed with no pause.
                rotationAngle.animateTo(targetValue = rotationAngle.value + 360f, animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
            }
        }
    }

    // innerPadding is applied to both branches so content clears the Scaffold insets.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        if (!isConnected) {
            NoInternetScreen(Modifier.fillMaxSize().padding(innerPadding))
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 24.dp)) {

                Spacer(modifier = Modifier.height(16.dp))

                // Header
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {

                    // The two words are styled as separate spans so each takes its own logo
                    // colour.
                    Text(text = buildAnnotatedString {
                        withStyle(style = SpanStyle(color = LogoFluentColor, fontWeight = FontWeight.Bold)) {
                            append("Fluent")
                        }
                        withStyle(style = SpanStyle(color = LogoReviseColor, fontWeight = FontWeight.Bold)) {
                            append("Revise")
                        }
                    }, fontSize = 24.sp)

                    // The Box wraps the avatar so the DropdownMenu is anchored to it.
                    Box(contentAlignment = Alignment.TopStart) {
                        // A null userData or an empty photo URL both fall back to the bundled
                        // avatar drawable.
                        if (!userData?.photoUrl.isNullOrEmpty()) {
                            // The placeholder and error painters show the bundled avatar while
                            // loading and on a failed load, so the slot is never blank.
                            AsyncImage(
                                model = userData?.photoUrl,
                                contentDescription = "Profile",
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .clickable { showProfileMenu = true },
                                placeholder = painterResource(R.drawable.ic_avatar),
                                error = painterResource(R.drawable.ic_avatar),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Image(
                                painter = painterResource(R.drawable.ic_avatar),
                                contentDescription = "Profile",
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .clickable { showProfileMenu = true },
                                contentScale = ContentScale.Crop
                            )
                        }

                        // Dismissing the menu by tapping outside clears the flag.
                        DropdownMenu(expanded = showProfileMenu, onDismissRequest = { showProfileMenu = false }) {
                            // Only logout has behaviour. Logout, closing the menu and navigating
                            // to login run in that order.
                            ProfileMenu(onViewProfile = {}, onViewHistory = {}, onOpenSettings = {},
                                onLogout = {
                                    viewModel.logout()
                                    showProfileMenu = false
                                    onNavigateToLogin()
                                })
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Slider
                BannerSlider(
                    imageUrls = listOf(
                        "https://media.example/uploads/banner-1.webp",
                        "https://media.example/uploads/banner-2.webp",
                        "https://media.example/uploads/banner-3.webp",
                        "https://media.example/uploads/banner-4.webp",
                        "https://media.example/uploads/banner-5.webp",
                        "https://media.example/uploads/banner-6.webp"
                    ),
                    autoScrollMillis = 7000,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Controls
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Both the label and the background colour switch on the service flag, and the
                    // same handler both starts and stops the service.
                    AppButton(
                        text = if (isServiceRunning) "Dừng lại" else "Bắt đầu",
                        onClick = handleStartStopClick,
                        modifier = Modifier.width(120.dp),
                        backgroundColor = if (isServiceRunning) Color.Red else MaterialTheme.colorScheme.primary
                    )

                    Icon(
                        painter = painterResource(R.drawable.ic_filter),
                        contentDescription = "Filter",
                        modifier = Modifier
                            .size(28.dp)
                            .clickable { showFilterDialog = true },
                        tint = IconTint
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Vocabulary Header
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "Vocabularies", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The count label appears only when at least one set is selected.
                        if (selectedIds.isNotEmpty()) {
                            Text(text = " (${selectedIds.size} selected)", modifier = Modifier.padding(start = 8.dp), color = Color.Gray, fontSize = 12.sp)
                        }
                    }

                    // rotate reads rotationAngle.value, so every animation frame redraws the icon
                    // at the new angle.
                    Icon(
                        painter = painterResource(R.drawable.ic_sync),
                        contentDescription = "Sync",
                        modifier = Modifier
                            .size(15.dp)
                            .rotate(rotationAngle.value)
                            .clickable {
                                // isRefresh = true requests a full reload rather than the next
                                // page.
                                viewModel.fetchVocabularies(isRefresh = true)
                            },
                        tint = IconTint
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Vocabulary List
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The branches are checked in order. Skeletons appear only for a first load,
                    // and the error view only when nothing has loaded yet. Once items exist,
                    // loading and error states fall through to the list branch.
                    if (isLoading && vocabularies.isEmpty()) {
                        // Exactly five placeholder rows are shown while the first page loads.
                        items(5) { VocabularyItemSkeleton() }
                    } else if (isError && vocabularies.isEmpty()) {
                        item {
                            Column(modifier = Modifier.fillMaxSize().padding(top = 50.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("Dữ liệu gặp sự cố", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Gray)
                                Spacer(modifier = Modifier.height(16.dp))
                                AppButton(
                                    text = "Thử lại",
                                    onClick = { viewModel.fetchVocabularies(true) },
                                    modifier = Modifier.width(140.dp).height(45.dp)
                                )
                            }
                        }
                    } else if (vocabularies.isEmpty()) {
                        // isErrorState is passed as a State so EmptyStateItem can read the error
                        // flag itself.
                        item { with(EmptyStateItem(isErrorState)) { Content() } }
                    } else {
                        // Item keys are vocabulary ids, and Compose requires these keys to be
                        // unique across the list. Keys keep each row's state attached to its id
                        // when pages are prepended or reloaded.
                        items(vocabularies.size, key = { vocabularies[it].id }) { index ->
                            with(VocabularyListItem(vocabulariesState, selectedIdsState, viewModel)) { Content(index) }
                        }
                        // While a further page loads, a trailing spinner row is added after the
                        // existing items. The list stays visible.
                        if (isLoading) {
                            item {
                                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
            }

            if (showFilterDialog) {
                // Settings are collected only while the dialog is open. If they are still null,
                // nothing is drawn, but showFilterDialog stays true until settings arrive.
                val settings by viewModel.learningSettings.collectAsStateWithLifecycle()
                settings?.let {
                    FilterDialog(
                        settings = it,
                        onDismiss = { showFilterDialog = false },
                        onConfirm = { newSettings ->
                            viewModel.updateLearningSettings(newSettings)
                            if (isServiceRunning) {
                                // The service is stopped and then started again with the same
                                // explicit intent, so a running overlay is restarted after the
                                // settings change. The settings are updated on the view model
                                // before that restart is issued.
                                val intent = Intent(context, VocabularyOverlayService::class.java)
                                context.stopService(intent)
                                Toast.makeText(context, "Đang khởi động lại...", Toast.LENGTH_SHORT).show()
                                context.startService(intent)
                            }
                            showFilterDialog = false
                        }
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun HomeScreenPreview() {
    // The preview wraps the screen in the app theme and passes no-op navigation callbacks. The
    // view model still comes from the default factory.
    FluentReviseTheme {
        HomeScreen(onNavigateToLearning = {}, onNavigateToLogin = {})
    }
}
