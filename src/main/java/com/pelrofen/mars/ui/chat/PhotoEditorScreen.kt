/*
 * Shows a full-screen photo editor in Compose that loads the image at imageUri, lets the user draw
 * on it with a coloured brush, and saves the result to a JPEG in the cache directory. A
 * PhotoEditorView is created once and hosted through AndroidView, and a PhotoEditor bound to it
 * carries every edit action. Compose state flags hold whether the image has loaded, whether brush
 * mode is on, the picked colour and whether a save is running. An effect applies brush mode and
 * colour to the editor, and the save button passes the file path to the editor along with a
 * listener that receives onSave and the saving flag.
 */
package com.pelrofen.mars.ui.chat

import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.SaveSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PhotoEditorScreen(
    imageUri: Uri,
    onDismiss: () -> Unit,
    onSave: (Uri) -> Unit
) {
    val context = LocalContext.current
    // Stays false until the loader sets it; while false, a spinner covers the editor and the save
    // button does nothing.
    val isImageLoaded = remember { mutableStateOf(false) }
    // The view is remembered so that the AndroidView factory and the PhotoEditor refer to the same
    // instance across recompositions. MATCH_PARENT makes it fill the AndroidView host.
    val photoEditorView = remember {
        PhotoEditorView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    // Built once against the remembered view, so its undo history and brush settings persist
    // across recompositions.
    val photoEditor = remember {
        PhotoEditor.Builder(context, photoEditorView)
            .setPinchTextScalable(true)
            .build()
    }

    // Load the image off the main thread
    LaunchedEffect(imageUri) {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher and receives the flag to mark loading done, plus
            // onDismiss. Because the effect is keyed on imageUri, a new Uri cancels this load and
            // starts another.
            loadPhotoEditorImage(context, imageUri, photoEditorView, isImageLoaded, onDismiss)
        }
    }

    val isDrawing = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition, but Color compares by value, so selectedColor still matches
    // its swatch.
    val colors = listOf(
        Color.White, Color.Black, Color.Red, Color(0xFF00E5FF), Color(0xFF9D4EDD), Color(0xFFFFCC00)
    )
    // Index 3 is the same cyan used for the spinners and the save icon.
    val selectedColor = remember { mutableStateOf(colors[3]) }

    // Keyed on both values, so either toggling the brush or picking a swatch re-runs this effect.
    // Each run in drawing mode reapplies the colour and resets the size to 15f.
    LaunchedEffect(selectedColor.value, isDrawing.value) {
        if (isDrawing.value) {
            photoEditor.setBrushDrawingMode(true)
            photoEditor.brushColor = selectedColor.value.toArgb()
            photoEditor.brushSize = 15f
        } else {
            photoEditor.setBrushDrawingMode(false)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory returns the remembered view instead of building a new one.
        AndroidView(factory = { photoEditorView }, modifier = Modifier.fillMaxSize())

        // Drawn after the editor view, so this opaque overlay hides it until loading finishes.
        if (!isImageLoaded.value) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF00E5FF))
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp).statusBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Leaves the screen directly, with no save.
            IconButton(
                onClick = onDismiss, 
                modifier = Modifier.background(Color(0x80000000), CircleShape)
            ) { Icon(Icons.Default.Close, null, tint = Color.White) }
            
            Row(
                modifier = Modifier.background(Color(0x80000000), CircleShape),
                horizontalArrangement = Arrangement.Start, 
                verticalAlignment = Alignment.Top
            ) {
                IconButton(onClick = { photoEditor.undo() }) { Icon(Icons.AutoMirrored.Filled.Undo, null, tint = Color.White) }
                
                IconButton(onClick = {
                    if (!isSaving.value && isImageLoaded.value) {
                        isSaving.value = true
                        // The millisecond timestamp gives each save its own file name in the cache
                        // directory.
                        val file = File(context.cacheDir, "mars_edited_${System.currentTimeMillis()}.jpg")
                        photoEditor.saveAsFile(file.absolutePath, SaveSettings.Builder()
                            .setClearViewsEnabled(true)
                            .build(), 
                            PhotoEditorSaveListener(onSave, isSaving, context)
                        )
                    }
                }) {
                    // Swaps the check icon for a small spinner for the length of a save.
                    if (isSaving.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFF00E5FF), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Check, "Сохранить", tint = Color(0xFF00E5FF))
                    }
                }
            }
        }

        // Pinned to the bottom above the navigation bar, with the palette stacked above the tool
        // bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp), 
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The palette only shows while brush mode is on.
            AnimatedVisibility(visible = isDrawing.value) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // A swatch gets a white border when it equals the selected colour. Tapping it
                    // updates selectedColor, which re-runs the brush effect and changes the live
                    // brush colour.
                    colors.forEach { color ->
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(color)
                                .border(
                                    width = 2.dp,
                                    color = if (selectedColor.value == color) Color.White else Color.Transparent,
                                    shape = CircleShape
                                )
                                .clickable { selectedColor.value = color }
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 0.dp)
                    .background(Color(0x99000000), CircleShape),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Toggles brush mode. While the brush is active, its icon takes the selected
                // colour so the current brush colour stays visible.
                IconButton(onClick = { isDrawing.value = !isDrawing.value }) {
                    Icon(
                        Icons.Default.Brush, 
                        "Кисть", 
                        tint = if (isDrawing.value) selectedColor.value else Color.White
                    )
                }
                // Removes every view added to the editor in one step.
                IconButton(onClick = { photoEditor.clearAllViews() }) { Icon(Icons.Default.Delete, null, tint = Color.White) }
            }
        }
    }
}
