/*
 * Builds the settings screen: a fixed header with a back button above a scrolling column of glass
 * cards for the avatar, bio, phone visibility, background theme and account exit. Each control
 * reports to a callback from the caller, and new values come back in through the parameters on the
 * next composition; the screen holds no copy of them. Changing the avatar takes three steps: the
 * system picker returns a URI, the decoded bitmap put in bmpToCrop opens AvatarCropDialog, and the
 * square that cropBitmap cuts out with imageRect is handed on to be saved. Deleting the account
 * always passes through a confirmation dialog first.
 */
package com.pelrofen.mars.ui.settings

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelrofen.mars.ui.components.Mars2DStyle
import com.pelrofen.mars.ui.components.SafeAvatar
import com.pelrofen.mars.ui.theme.MarsColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/** Phone visibility values sent to the server, each with its label. */
private val PhoneVisibilityOptions = listOf(
    "everyone" to "Все",
    "contacts" to "Контакты",
    "nobody" to "Никто"
)

/** Side of the square crop viewport. */
private val CropViewportSize = 280.dp

/** The cropped avatar is scaled down to at most this many pixels per side. */
private const val MaxAvatarSide = 512

/**
 * Profile and app settings. Every change goes to the caller's callbacks; the only local state is
 * the bio being edited, the picked image while it is cropped, and the bytes of the last saved
 * avatar, which are shown in place of the caller's avatar URL.
 */
@Composable
fun SettingsScreen(
    currentUserName: String,
    currentUserPhone: String,
    currentUserAvatarUrl: String?,
    currentUserBio: String?,
    currentUserPhoneVisibility: String?,
    currentIs3DTheme: Boolean,
    onToggle3DTheme: (Boolean) -> Unit,
    current2DStyle: Mars2DStyle,
    onSelect2DStyle: (Mars2DStyle) -> Unit,
    onUpdateBio: (String) -> Unit,
    onUpdatePhoneVisibility: (String) -> Unit,
    onBackClick: () -> Unit,
    onLogoutClick: () -> Unit,
    onDeleteAccount: () -> Unit,
    onAvatarPicked: (ByteArray) -> Unit
) {
    // Captured during composition because the picker result arrives later, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Coroutines started in this scope are cancelled when the screen leaves the composition, so a
    // decode or save still running then is dropped.
    val scope = rememberCoroutineScope()

    // The picked image waiting in the crop dialog, and the bytes of the last saved crop.
    val bmpToCrop = remember { mutableStateOf<Bitmap?>(null) }
    val localBytes = remember { mutableStateOf<ByteArray?>(null) }
    // The saved crop shows at once, without waiting for the upload to return a URL.
    val shownAvatar: Any? = localBytes.value ?: currentUserAvatarUrl

    // Keyed on currentUserBio: when the caller passes a new bio, for example after a save, the
    // field resets to it and any unsaved edit is lost. A null bio shows as an empty field.
    var bio by remember(currentUserBio) { mutableStateOf(currentUserBio ?: "") }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // GetContent delivers null when the user leaves the picker without choosing, and that case
    // does nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // Decoding reads the stream, so it runs on IO; loadPickedBitmap switches to Main itself.
        if (uri != null) {
            scope.launch(Dispatchers.IO) { loadPickedBitmap(context, uri, bmpToCrop) }
        }
    }

    // statusBarsPadding here keeps the header below the status bar; the bottom insets are applied
    // to the scrolling column instead.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // Fixed 56 dp header that stays in place while the content below it scrolls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = Color.White
                )
            }
            Text(
                text = "Настройки",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        // weight(1f) gives this column the height left under the header, so only it scrolls.
        // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport and
        // the bio field can still be scrolled into view. navigationBarsPadding comes after it and
        // pads the content, so the last card can be scrolled clear of the navigation bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            GlassSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the saved bytes or the URL from shownAvatar. A tap opens the system
                    // picker limited to image MIME types.
                    SafeAvatar(
                        model = shownAvatar,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(MarsColors.Accent.copy(alpha = 0.3f))
                            .border(1.dp, MarsColors.GlassBorder, CircleShape)
                            .clickable { pickImage.launch("image/*") },
                        fallbackText = currentUserName,
                        fontSize = 28.sp
                    )
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(currentUserName, color = MarsColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(currentUserPhone, color = MarsColors.TextSecondary, fontSize = 14.sp)
                    }
                }
            }

            GlassSection {
                OutlinedTextField(
                    value = bio,
                    onValueChange = { bio = it },
                    label = { Text("О себе") },
                    maxLines = 4,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("bio_input")
                )
                Spacer(Modifier.height(8.dp))
                // Sends the trimmed text whether or not it changed, so a bio of only spaces goes
                // out as an empty string. The field itself keeps the untrimmed text until the
                // caller's bio changes and resets it.
                Button(
                    onClick = { onUpdateBio(bio.trim()) },
                    modifier = Modifier
                        .align(Alignment.End)
                        .testTag("bio_save")
                ) {
                    Text("Сохранить")
                }
            }

            GlassSection {
                SectionTitle("Кто видит мой номер")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected only when its server value equals
                    // currentUserPhoneVisibility exactly, so a null or unknown value leaves all
                    // three unselected. Tapping any chip, even the selected one, calls
                    // onUpdatePhoneVisibility; the highlight moves only when the caller passes the
                    // new value back.
                    PhoneVisibilityOptions.forEach { (value, label) ->
                        GlassChip(
                            label = label,
                            selected = value == currentUserPhoneVisibility,
                            onClick = { onUpdatePhoneVisibility(value) }
                        )
                    }
                }
            }

            GlassSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "3D фон",
                        color = MarsColors.TextPrimary,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch keeps no state of its own. It flips only when the caller passes a
                    // new currentIs3DTheme in response to onToggle3DTheme.
                    Switch(
                        checked = currentIs3DTheme,
                        onCheckedChange = onToggle3DTheme,
                        modifier = Modifier.testTag("theme_3d_switch")
                    )
                }
                // The 2D styles only matter while the 3D background is off.
                if (!currentIs3DTheme) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One chip per enum entry, in declaration order. The row scrolls sideways
                        // so any number of styles fits the screen width.
                        Mars2DStyle.entries.forEach { style ->
                            GlassChip(
                                label = style.title,
                                selected = style == current2DStyle,
                                onClick = { onSelect2DStyle(style) }
                            )
                        }
                    }
                }
            }

            GlassSection {
                OutlinedButton(
                    onClick = onLogoutClick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Выйти", color = MarsColors.TextPrimary)
                }
                // Unlike logout, this only opens the confirmation. onDeleteAccount is called from
                // the dialog below.
                TextButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Удалить аккаунт", color = MarsColors.Error)
                }
            }
        }
    }

    if (showDeleteConfirm) {
        // Tapping outside or Cancel only closes the dialog. Confirm clears the flag before calling
        // onDeleteAccount, so the dialog does not stay open while the caller reacts.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Профиль и переписка будут удалены без возможности восстановления.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDeleteAccount()
                }) {
                    Text("Удалить", color = MarsColors.Error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Отмена", color = MarsColors.TextPrimary)
                }
            }
        )
    }

    // The crop dialog is shown exactly while bmpToCrop holds a bitmap. Dismissing it clears the
    // bitmap and nothing is saved.
    bmpToCrop.value?.let { bitmap ->
        AvatarCropDialog(
            bitmap = bitmap,
            onDismiss = { bmpToCrop.value = null },
            onCropped = { cropped ->
                // saveCroppedAvatar compresses here and hands the bytes over on Main, then closes
                // the dialog by clearing bmpToCrop.
                scope.launch(Dispatchers.Default) {
                    saveCroppedAvatar(cropped, onAvatarPicked, localBytes, bmpToCrop)
                }
            }
        )
    }
}

/**
 * Square crop of [bitmap]. At scale 1 the image just covers the viewport; pinch zooms up to 5x and
 * drag pans, both through CropImageGestureHandler. The crop is the bitmap area under the viewport,
 * kept inside the bitmap even when the image was dragged past its edge.
 */
@Composable
private fun AvatarCropDialog(
    bitmap: Bitmap,
    onDismiss: () -> Unit,
    onCropped: (Bitmap) -> Unit
) {
    // Zoom and pan are keyed on the bitmap, so a newly picked image starts centred at scale 1
    // instead of taking the last image's position. The handler gets the same two state objects
    // that the drawing and the crop read, so its changes show up in both.
    val scale: MutableState<Float> = remember(bitmap) { mutableStateOf(1f) }
    val offset: MutableState<Offset> = remember(bitmap) { mutableStateOf(Offset.Zero) }
    val gestureHandler = remember(bitmap) { CropImageGestureHandler(scale, offset) }
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // The viewport side in pixels at the current density. The same value feeds imageRect for
    // drawing and cropBitmap for cutting, so the saved square matches what was on screen.
    val viewportPx = with(LocalDensity.current) { CropViewportSize.toPx() }
    val dialogShape = RoundedCornerShape(24.dp)

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(dialogShape)
                .background(MarsColors.Glass)
                .border(1.dp, MarsColors.GlassBorder, dialogShape)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Canvas(
                modifier = Modifier
                    .size(CropViewportSize)
                    .clipToBounds()
                    .background(Color.Black)
                    .pointerInput(bitmap, gestureHandler)
            ) {
                // scale and offset are read inside the draw block, so a gesture invalidates only
                // the drawing, not the composition. Rounding to whole pixels can shift the image
                // by up to half a pixel.
                val rect = imageRect(bitmap, viewportPx, scale.value, offset.value)
                drawImage(
                    image = image,
                    dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
                    dstSize = IntSize(rect.width.roundToInt(), rect.height.roundToInt())
                )
                // The avatar is shown as a circle, so the circle marks what will be visible.
                drawCircle(
                    color = Color.White.copy(alpha = 0.7f),
                    radius = size.minDimension / 2f,
                    style = Stroke(width = 2.dp.toPx())
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.width(CropViewportSize),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = onDismiss) {
                    Text("Отмена", color = MarsColors.TextSecondary)
                }
                Spacer(Modifier.width(8.dp))
                // The crop uses scale and offset as they are at the moment of the tap, and
                // cropBitmap runs on the main thread inside the click handler.
                Button(onClick = {
                    onCropped(cropBitmap(bitmap, viewportPx, scale.value, offset.value))
                }) {
                    Text("Сохранить")
                }
            }
        }
    }
}

/** Where the whole bitmap is drawn in viewport pixels: centred, covering, then zoomed and panned. */
private fun imageRect(bitmap: Bitmap, viewportPx: Float, scale: Float, offset: Offset): Rect {
    // Example: a 2000x1000 bitmap in an 800 px viewport at scale 1 gives drawScale 800 / 1000 =
    // 0.8. It is drawn 1600x800 at left (800 - 1600) / 2 = -400 and top 0, so the shorter side
    // fills the viewport exactly and the longer side overhangs equally on both sides. At scale 2
    // it is drawn 3200x1600 at (-1200, -400).
    val drawScale = viewportPx / min(bitmap.width, bitmap.height) * scale
    val w = bitmap.width * drawScale
    val h = bitmap.height * drawScale
    val left = (viewportPx - w) / 2f + offset.x
    val top = (viewportPx - h) / 2f + offset.y
    return Rect(left, top, left + w, top + h)
}

/** The square of [bitmap] under the viewport, scaled down to at most MaxAvatarSide. */
private fun cropBitmap(bitmap: Bitmap, viewportPx: Float, scale: Float, offset: Offset): Bitmap {
    val rect = imageRect(bitmap, viewportPx, scale, offset)
    // Recovers imageRect's drawScale, the screen pixels per bitmap pixel.
    val drawScale = rect.width / bitmap.width
    // side is the viewport width in bitmap pixels, capped at the shorter side so the square fits.
    // In the 2000x1000 example at scale 2, drawScale is 1.6 and side is 800 / 1.6 = 500; at scale
    // 1 it is 1000.
    val side = (viewportPx / drawScale).roundToInt()
        .coerceIn(1, min(bitmap.width, bitmap.height))
    // The bitmap point under the viewport's top-left corner. At scale 2 that is x = 1200 / 1.6 =
    // 750 and y = 400 / 1.6 = 250, a centred 500 square. If the image was dragged so its left edge
    // lies inside the viewport, -rect.left is negative and x clamps to 0. The upper bound keeps x
    // + side inside the bitmap, so createBitmap never reads past an edge.
    val x = (-rect.left / drawScale).roundToInt().coerceIn(0, bitmap.width - side)
    val y = (-rect.top / drawScale).roundToInt().coerceIn(0, bitmap.height - side)
    val square = Bitmap.createBitmap(bitmap, x, y, side, side)
    // Only larger crops are scaled, to exactly 512x512 with filtering. A 500 square is returned as
    // it is, and the 1000 square from scale 1 becomes 512.
    return if (side > MaxAvatarSide) {
        Bitmap.createScaledBitmap(square, MaxAvatarSide, MaxAvatarSide, true)
    } else {
        square
    }
}

/** Semi-transparent dark card that groups one setting. */
@Composable
private fun GlassSection(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background, so the fill follows the rounded corners.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MarsColors.Glass)
            .border(1.dp, MarsColors.GlassBorder, shape)
            .padding(16.dp),
        content = content
    )
}

/**
 * Small caption in the secondary text colour with 8 dp below it, placed above a section's
 * controls.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = MarsColors.TextSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/** A pill-shaped choice; the selected one is filled with the accent colour. */
@Composable
private fun GlassChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch ripple both follow the
    // rounded shape. padding comes last, so the padded area is part of the tap target.
    val shape = RoundedCornerShape(16.dp)
    Text(
        text = label,
        color = MarsColors.TextPrimary,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) MarsColors.Accent else Color(0x22FFFFFF))
            .border(1.dp, if (selected) MarsColors.AccentBright else MarsColors.GlassBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
