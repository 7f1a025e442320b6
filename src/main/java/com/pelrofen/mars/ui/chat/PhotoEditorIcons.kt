package com.pelrofen.mars.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Иконки кнопок редактора фото, вынесенные в singleton'ы.
internal object PhotoEditorIcons {
    /** Белая иконка Close "Отмена". */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Отмена", tint = Color.White)
    }

    /** Белая иконка Undo "Назад". */
    internal val undoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Undo, contentDescription = "Назад", tint = Color.White)
    }

    /** Белая иконка DeleteSweep "Стереть всё". */
    internal val clearAllIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.DeleteSweep, contentDescription = "Стереть всё", tint = Color.White)
    }
}
