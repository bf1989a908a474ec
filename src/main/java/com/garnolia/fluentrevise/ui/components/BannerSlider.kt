/*
 * Banner carousel: a HorizontalPager of images loaded by Coil, plus an effect that advances the
 * pager on a timer. The effect and the pager share one PagerState, so after a manual swipe the
 * next automatic step counts from the page the user chose.
 */
package com.garnolia.fluentrevise.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garnolia.fluentrevise.R
import kotlinx.coroutines.delay

/**
 * Pages through the images; every autoScrollMillis it moves on by itself, wrapping to the first.
 * A page shows a plain banner shape while its image loads or when it can't be loaded.
 */
@Composable
fun BannerSlider(imageUrls: List<String>, autoScrollMillis: Long, modifier: Modifier = Modifier) {
    // The page count is read through a lambda, so it follows the list's current size.
    val pagerState = rememberPagerState { imageUrls.size }
    // Keyed on the size, so a list of a different length restarts the timer. With an empty list
    // the loop never runs, and the modulo never divides by zero.
    LaunchedEffect(pagerState, imageUrls.size) {
        while (imageUrls.isNotEmpty()) {
            delay(autoScrollMillis)
            // With 3 images on page 2, (2 + 1) % 3 = 0, which wraps back to the first page.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % imageUrls.size)
        }
    }
    HorizontalPager(state = pagerState, modifier = modifier) { page ->
        AsyncImage(
            model = imageUrls[page],
            contentDescription = "Banner ${page + 1}",
            modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp)),
            placeholder = painterResource(R.drawable.banner_placeholder),
            error = painterResource(R.drawable.banner_placeholder),
            contentScale = ContentScale.Crop
        )
    }
}
