/*
 * Static loading placeholder with no animation: a light grey rounded box holding two darker bars.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Grey placeholder in the shape of a vocabulary card, shown during the first load. */
@Composable
fun VocabularyItemSkeleton() {
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFF0F0F0), RoundedCornerShape(12.dp)).padding(12.dp)
    ) {
        // The bar is 60% of the width and 16 dp tall, echoing the 16 sp title of VocabularyCard.
        Spacer(Modifier.fillMaxWidth(0.6f).height(16.dp).background(Color(0xFFDDDDDD), RoundedCornerShape(4.dp)))
        Spacer(Modifier.height(8.dp))
        // The shorter 30% bar at 12 dp echoes the card's 12 sp count line.
        Spacer(Modifier.fillMaxWidth(0.3f).height(12.dp).background(Color(0xFFDDDDDD), RoundedCornerShape(4.dp)))
    }
}
