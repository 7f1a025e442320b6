package com.pelrofen.mars.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// Лямбды-слоты SubcomposeAsyncImage для стикеров, вынесенные в singleton'ы.
internal object StickerImageSlots {
    /**
     * Слот `loading` SubcomposeAsyncImage, вызывается при состоянии
     * [AsyncImagePainter.State.Loading]: индикатор загрузки с отступом 16.dp.
     */
    internal val loadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.padding(16.dp),
            color = Color(0x3300E5FF),
        )
    }

    /**
     * Слот `error` SubcomposeAsyncImage, вызывается при состоянии
     * [AsyncImagePainter.State.Error]. Показывает [Icons.Default.BrokenImage]
     * полупрозрачным белым.
     */
    internal val errorIcon: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Icon(
            imageVector = Icons.Default.BrokenImage,
            contentDescription = "Нет сети",
            tint = Color(0x33FFFFFF),
        )
    }
}
