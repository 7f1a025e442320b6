/*
 * Builds one row of a lazy forward-target list from the profile at the given index, showing an
 * avatar and the profile's validName. The class holds the profile list, view model, context and
 * three mutable states. A tap builds a new ForwardConfirmAction from these and runs it straight
 * away. The row itself only reads the profile.
 */
package com.pelrofen.mars.ui.chat

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.mars.ui.common.MarsAvatar

/**
 * Renders one forward-target row. The shared states are handed to ForwardConfirmAction on tap.
 */
class ForwardProfileItem(
    private val items: List<ForwardProfileDto>,
    private val vm: ChatViewModel,
    private val ctx: Context,
    private val msgsToForward: MutableState<Set<String>>,
    private val showFwd: MutableState<Boolean>,
    private val selMsgs: MutableState<Set<String>>,
) {

    /**
     * Called once per lazy item with its index, which must lie inside items' bounds or items[i]
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The click lambda below captures this dto, so a tap always targets the profile drawn in
        // this row.
        val dto = items[i]
        // Clip comes before clickable so the press ripple keeps the rounded corners, and padding
        // comes after it so the padded area is part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .clickable {
                    // Forwards the selected messages to the tapped profile
                    ForwardConfirmAction(vm, dto, ctx, msgsToForward, showFwd, selMsgs).invoke()
                }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without an avatar, the first letter of validName is shown instead.
            MarsAvatar(
                model = dto.avatarUrl,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape),
                fallbackText = dto.validName
            )

            // Keeps a fixed 16dp gap between the 48dp avatar and the name.
            Spacer(Modifier.width(16.dp))

            // The same validName feeds both this label and the avatar's fallback text.
            Text(
                text = dto.validName,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
