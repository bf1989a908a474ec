/*
 * Renders the placeholder that stands in for list rows when there is nothing to list: a fixed
 * remote image above two lines of text. The isError state picks between a load-failure message,
 * which points the user to the sync button, and an empty-collection message, which points them to
 * the web.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garnolia.fluentrevise.ui.theme.TextDark

/**
 * Holds only the error flag; Content extends LazyItemScope, so it must be called from inside a
 * lazy list item block.
 */
internal class EmptyStateItem(
    private val isError: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // Coil loads the image asynchronously, and the fixed 180 dp size keeps its space reserved
        // while it loads or if the fetch fails.
        AsyncImage(
            model = "https://media.vocab.example/uploads/uploads/Y9BPO_uOmUcji5VnXZODt.webp",
            contentDescription = "Chưa có từ vựng",
            modifier = Modifier.size(180.dp),
            contentScale = ContentScale.Fit,

            )

        Spacer(Modifier.height(16.dp))

        // Reading isError.value during composition subscribes this item to it, so flipping the
        // flag recomposes and swaps the two text pairs.
        if (isError.value) {
            Text(
                text = "Không thể tải dữ liệu",
                color = TextDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "Server đang không hoạt động.\n Nhấn nút đồng bộ để thử lại.",
                color = Color(0xFF9E9E9E),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Text(
                text = "Bạn chưa có bộ từ vựng nào",
                color = TextDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "Hãy tạo bộ từ vựng đầu tiên trên web!",
                color = Color(0xFF9E9E9E),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
}
