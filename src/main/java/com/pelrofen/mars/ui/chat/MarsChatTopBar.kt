/*
 * Draws the chat screen's top bar, which switches between two layouts depending on whether any
 * messages are selected. When nothing is selected it shows a back button, a clickable
 * avatar-and-name area that opens the profile, and a status line. When messages are selected it
 * shows the selection count with clear, copy and delete buttons. It keeps no state of its own:
 * every value comes from the parameters, and every tap is passed straight back through the
 * callbacks.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.mars.ui.common.MarsAvatar
import com.pelrofen.mars.ui.theme.MarsColors

/**
 * Callers must recompose with a new selectedMessagesCount after any selection change, because that
 * count alone decides which layout is shown. The status-text parameters have defaults, so a caller
 * can omit them.
 */
@Composable
fun MarsChatTopBar(
    contactName: String,
    contactAvatarUrl: String?,
    selectedMessagesCount: Int,
    isOnline: Boolean = false,
    lastSeenText: String = "был(а) недавно",
    typingText: String = "",
    onBackClick: () -> Unit,
    onProfileClick: () -> Unit,
    onClearSelection: () -> Unit,
    onCopyClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // Any count above zero turns on selection mode, and zero or a negative count shows the normal
    // bar. For example, 3 selected messages show the action row with the label "3".
    val isSelectionMode = selectedMessagesCount > 0
    // The gradient runs from a mostly opaque black at the top (alpha 0xCC) to a mostly transparent
    // black at the bottom (alpha 0x33), so the chat behind the bar shows through more towards its
    // lower edge.
    val glassBackground = Brush.verticalGradient(
        listOf(
            Color(0xCC000000),
            Color(0x33000000)
        )
    )

    // The background is applied before both paddings, so it fills the whole box, including the
    // status-bar inset. The content is then pushed below the status bar by statusBarsPadding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(glassBackground)
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The incoming layout waits 90 ms and then fades in while scaling from 0.92 to full size
        // over 220 ms. The outgoing layout fades out in exactly those first 90 ms, so the two
        // barely overlap and the whole switch takes about 310 ms.
        AnimatedContent(
            targetState = isSelectionMode,
            label = "TopBarMode",
            transitionSpec = {
                (
                    fadeIn(animationSpec = tween(durationMillis = 220, delayMillis = 90)) +
                        scaleIn(
                            animationSpec = tween(durationMillis = 220, delayMillis = 90),
                            initialScale = 0.92f
                        )
                    ).togetherWith(
                    fadeOut(animationSpec = tween(durationMillis = 90))
                )
            }
        ) { selectionMode ->
            if (selectionMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onClearSelection) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Очистить выделение",
                            tint = Color.White
                        )
                    }
                    // The weight makes the count fill the leftover width, which pins the copy and
                    // delete buttons to the end of the row.
                    Text(
                        text = selectedMessagesCount.toString(),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = onCopyClick) {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = "Скопировать выделенное",
                            tint = Color.White
                        )
                    }
                    IconButton(onClick = onDeleteClick) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Удалить выделенное",
                            tint = Color.White
                        )
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                            tint = Color.White
                        )
                    }
                    // Clipping comes before clickable so the press ripple stays inside the
                    // circular shape. The end padding is applied after clickable, so it sits
                    // inside the tappable area.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .clickable(onClick = onProfileClick)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // If the contact name is empty, take(1) yields an empty string, so the
                        // fallback text is empty too.
                        MarsAvatar(
                            model = contactAvatarUrl,
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .border(1.dp, MarsColors.GlassBorder, CircleShape),
                            fallbackText = contactName.take(1).uppercase()
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            // A long name is cut to one line with an ellipsis, so it never pushes
                            // the status line out of the bar's fixed 48 dp height.
                            Text(contactName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // The status text is chosen in order: non-empty typingText first, then
                            // the online label, then lastSeenText. For example, a contact who is
                            // typing and also online shows the typing text. Both the typing and
                            // online cases use the cyan accent colour, and only the last-seen text
                            // uses the secondary colour.
                            Text(
                                text = when {
                                    typingText.isNotEmpty() -> typingText
                                    isOnline -> "в сети"
                                    else -> lastSeenText
                                },
                                color = if (typingText.isNotEmpty() || isOnline) Color(0xFF00E5FF) else MarsColors.TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
