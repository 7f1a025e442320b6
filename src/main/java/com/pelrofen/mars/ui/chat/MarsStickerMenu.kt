/*
 * Draws a sticker picker in a fixed-height rounded panel, with a scrolling row of pack tabs above
 * a four-column grid. Both parts read the same pack list from MarsStickerManager, and one
 * remembered index ties them together. Tapping a tab writes that index, which recomposes the grid
 * with that pack's stickers. Tapping a sticker passes it straight to the callback, and the menu
 * keeps no further state.
 */
package com.pelrofen.mars.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.pelrofen.mars.util.MarsSticker
import com.pelrofen.mars.util.MarsStickerManager

/**
 * Sticker panel: one tab per pack of [MarsStickerManager], below it a grid of the chosen pack's
 * stickers. A tap on a sticker hands it to [onStickerSelected].
 */
@Composable
fun MarsStickerMenu(
    onStickerSelected: (MarsSticker) -> Unit,
    modifier: Modifier = Modifier
) {
    // The grid indexes this list with selectedPack, so at least one pack is needed. With an empty
    // list, packs[0] would throw.
    val packs = MarsStickerManager.availablePacks
    // This holds the tab position, starting at the first pack. Because it is remembered, the
    // chosen tab survives recomposition.
    var selectedPack by remember { mutableIntStateOf(0) }
    // The clip and the border share one shape, so the outline follows the same 24dp corners as the
    // clipped gradient.
    val shape = RoundedCornerShape(24.dp)

    // Clipping comes before background in the modifier chain, so the translucent gradient is cut
    // to the rounded corners. Border comes last and draws on top of it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(300.dp)
            .padding(horizontal = 8.dp)
            .clip(shape)
            .background(Brush.linearGradient(colors = listOf(Color(0xCC1A1A1C), Color(0x99000000))))
            .border(1.dp, Brush.linearGradient(colors = listOf(Color(0x33FFFFFF), Color(0x00FFFFFF))), shape)
    ) {
        // Вкладки паков
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The position from forEachIndexed is what a tab stores, so each tab matches its pack
            // by order in the list.
            packs.forEachIndexed { index, pack ->
                val isSelected = index == selectedPack
                // The chip is clipped before clickable, so the ripple stays inside the rounded
                // chip. Padding comes after clickable, so the whole padded chip responds to taps.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isSelected) Color(0x3300E5FF) else Color.Transparent)
                        .clickable { selectedPack = index }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Coil loads the pack cover asynchronously from coverUrl, and the pack name
                    // serves as its accessibility description.
                    AsyncImage(model = pack.coverUrl, contentDescription = pack.name, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label turns cyan on the selected tab, matching the tinted chip
                    // background, and stays dimmed white otherwise.
                    Text(pack.name, color = if (isSelected) Color(0xFF00E5FF) else Color(0x99FFFFFF), fontSize = 13.sp)
                }
            }
        }

        // Сетка стикеров выбранного пака
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp)
        ) {
            // Keying items by sticker id lets the grid track each cell across recompositions and
            // pack switches. Compose lazy grids reject duplicate keys, so ids must be unique
            // within a pack. In the modifiers, the outer 4dp padding leaves a gap outside the tap
            // area, and the inner 6dp insets the image inside it.
            items(packs[selectedPack].stickers, key = { it.id }) { sticker ->
                SubcomposeAsyncImage(
                    model = sticker.url,
                    contentDescription = null,
                    modifier = Modifier
                        .aspectRatio(1f)
                        .testTag("sticker_" + sticker.id)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onStickerSelected(sticker) }
                        .padding(6.dp),
                    loading = StickerImageSlots.loadingIndicator,
                    error = StickerImageSlots.errorIcon
                )
            }
        }
    }
}
