/*
 * Turns PhotoEditor's save callbacks into Compose state changes: either outcome clears isSaving.
 * Success wraps the saved file path as a file URI for onSave, and failure shows a toast.
 */
package com.pelrofen.mars.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ja.burhanrashid52.photoeditor.PhotoEditor

import java.io.File

class PhotoEditorSaveListener(
    private val onSave: (Uri) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val context: Context
) : PhotoEditor.OnSaveListener {
    override fun onSuccess(imagePath: String) {
        isSaving.value = false
        val resultUri = Uri.fromFile(File(imagePath))
        onSave(resultUri)
    }

    override fun onFailure(exception: Exception) {
        isSaving.value = false
        Toast.makeText(context, "Ошибка сохранения", Toast.LENGTH_SHORT).show()
    }
}
