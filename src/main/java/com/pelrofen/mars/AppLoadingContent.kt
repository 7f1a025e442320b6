/*
 * Draws a full-screen placeholder: the app name above an indeterminate spinner, centred both ways,
 * with no state or callbacks of its own.
 */
package com.pelrofen.mars

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.mars.ui.theme.MarsColors

/** Shown while the cached session is read at start. */
@Composable
internal fun appLoadingContent() {
    // fillMaxSize together with the centred arrangement and alignment puts the pair in the middle
    // of the screen whatever its size.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Mars", fontSize = 32.sp, color = MarsColors.AccentBright)
        Spacer(Modifier.height(16.dp))
        // No progress value is given, so the indicator spins until the caller stops showing this
        // content.
        CircularProgressIndicator(color = MarsColors.Accent)
    }
}
