/*
 * Loads the image at imageUri through Coil, converts the result to a plain bitmap and shows it in
 * the PhotoEditorView. On success it sets isImageLoaded, and any failure shows a toast and calls
 * onDismiss. Both UI updates switch to the main dispatcher, so callers may run this on any
 * coroutine context.
 */
package com.pelrofen.mars.ui.chat

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import ja.burhanrashid52.photoeditor.PhotoEditorView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPhotoEditorImage(
    context: Context,
    imageUri: Uri,
    photoEditorView: PhotoEditorView,
    isImageLoaded: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    try {
        val imageLoader = ImageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(imageUri)
            .size(1920)
            .allowHardware(false)
            .build()
        val result = (imageLoader.execute(request) as? SuccessResult)
            ?: throw Exception("Не удалось прочитать файл")
        // A successful load whose drawable is not a BitmapDrawable ends in the unsupported-format
        // error.
        val drawable = result.drawable as? BitmapDrawable
        val bitmap = drawable?.bitmap
            ?: throw Exception("Неподдерживаемый формат")
        withContext(Dispatchers.Main) {
            photoEditorView.source.setImageBitmap(bitmap)
            isImageLoaded.value = true
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // The toast and onDismiss touch UI, so they run on the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Сбой загрузки: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
            onDismiss()
        }
    }
}
