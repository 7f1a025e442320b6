/*
 * Draws the shared top bar used by the list screens: a dark vertical gradient across the full
 * width, holding a fixed-height row for caller content.
 */
package com.pelrofen.mars.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The dark glass bar at the top of the list screens, below the status bar. */
@Composable
fun GlassTopBar(content: @Composable RowScope.() -> Unit) {
    // The gradient is applied before any padding, so it also fills the status bar area. The row
    // begins below 8.dp plus the status bar inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color(0x33000000))))
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .statusBarsPadding()
    ) {
        // The height is fixed at 48.dp. Content runs in RowScope, so callers can use weight to
        // push items to the ends.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
