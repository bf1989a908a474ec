/*
 * Card for one vocabulary set, showing its title, a ready-formatted count, the owner's avatar and
 * name, and a checkbox. The caller holds the selection state. The card only reports the requested
 * new value through onCheckedChange, and its look changes when isSelected comes back changed.
 */
package com.garnolia.fluentrevise.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.ui.theme.CardBlobColor
import com.garnolia.fluentrevise.ui.theme.TermTagColor
import com.garnolia.fluentrevise.ui.theme.TextDark

/**
 * One vocabulary set; tapping the card or its checkbox toggles the selection.
 */
@Composable
fun VocabularyCard(
    count: String,
    title: String,
    userName: String,
    userAvatarUrl: String?,
    isSelected: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Card(
        onClick = { onCheckedChange(!isSelected) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) CardBlobColor else Color.White),
        border = BorderStroke(1.dp, if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFFE0E0E0))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all the leftover width, which keeps the checkbox at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // count is shown exactly as passed in; no number formatting happens here.
                Text(count, color = TermTagColor, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                    // Coil shows ic_avatar while the image loads, when loading fails and, through
                    // fallback, when userAvatarUrl is null.
                    AsyncImage(
                        model = userAvatarUrl,
                        contentDescription = userName,
                        modifier = Modifier.size(20.dp).clip(CircleShape),
                        placeholder = painterResource(R.drawable.ic_avatar),
                        error = painterResource(R.drawable.ic_avatar),
                        fallback = painterResource(R.drawable.ic_avatar)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(userName, color = Color.Gray, fontSize = 12.sp)
                }
            }
            Checkbox(checked = isSelected, onCheckedChange = onCheckedChange)
        }
    }
}
