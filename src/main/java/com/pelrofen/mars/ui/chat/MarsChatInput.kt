/*
 * Renders a chat input bar made of two parts: a rounded panel and a round action button to its
 * right. The panel crossfades between a text field, flanked by sticker and attach icons, and a
 * recording readout with a pulsing dot, a timer and a swipe hint. The button sends text when
 * messageText is non-blank; otherwise a press-and-hold records voice. Three remembered values are
 * written by the button's gesture code: isRecording, dragOffset and recordDurationSec. A timer
 * effect reads isRecording and advances recordDurationSec, and the panel, the hint fade and the
 * button's offset, scale and color all follow these values. ModernStickerIcon draws the sticker
 * glyph on a Canvas with a caller-supplied brush.
 */
package com.pelrofen.mars.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Stateless for the text: the caller owns messageText and must feed onMessageChange results back
 * into it. Recording state is kept here. A gesture that passes the permission check calls
 * onVoiceStart once. When that gesture's loop ends, it calls either onVoiceCancel or onVoiceStop.
 */
@Composable
fun MarsChatInput(
    messageText: String,
    onMessageChange: (String) -> Unit,
    onSendClick: () -> Unit,
    onAttachClick: () -> Unit,
    onStickerClick: () -> Unit,
    
    // Voice Callbacks
    onVoiceStart: () -> Unit,
    onVoiceStop: (durationMs: Int) -> Unit,
    onVoiceCancel: () -> Unit
) {
    // Used for the permission check in the gesture handler and for the denial toast.
    val context = LocalContext.current
    // Used only for haptic feedback on taps, recording start and cancel.
    val view = LocalView.current

    // состояние записи
    var isRecording by remember { mutableStateOf(false) }
    // Horizontal drag of the current hold, in pixels. The gesture loop keeps it at or below 0. It
    // moves the button and fades the cancel hint.
    var dragOffset by remember { mutableStateOf(0f) }
    // Whole seconds elapsed in the current recording. It is reset to 0 on each press and
    // incremented by the timer effect.
    var recordDurationSec by remember { mutableStateOf(0) }
    
    // Лаунчер для запроса разрешения
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (!isGranted) {
                // Only a denial is reported. The press that triggered the request returned before
                // recording, so after a grant the user must press again to record.
                Toast.makeText(context, "Для записи войсов нужен микрофон", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // 1. Логика таймера
    LaunchedEffect(isRecording) {
        // The effect restarts whenever isRecording flips. Turning it false cancels this coroutine,
        // which is the only way the endless loop below ends.
        if (isRecording) {
            // The first increment comes a full second after the start, so a hold shorter than one
            // second reports 0.
            delay(1000)
            while (true) {
                // Example: a 2.5 s hold gets increments at 1 s and 2 s, leaving 2, so onVoiceStop
                // receives 2000.
                recordDurationSec++
                delay(1000)
            }
        }
    }

    // Цвета контейнера
    val inputGlassBg = Brush.linearGradient(colors = listOf(Color(0xCC1A1A1C), Color(0x99000000)))
    // The border fades from a faint white at the start of the gradient to fully transparent.
    val inputBorder = Brush.linearGradient(colors = listOf(Color(0x33FFFFFF), Color(0x00FFFFFF)))

    // Whitespace-only text counts as empty, so "   " keeps the button in microphone mode.
    val isTextMode = messageText.isNotBlank()

    // Bottom alignment keeps the button level with the last line as the field grows to up to five
    // lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // --- БОЛЬШОЙ БЛОК ВВОДА ---
        Box(
            modifier = Modifier
                .weight(1f)
                .animateContentSize() // Анимация изменения высоты (для текста)
                .clip(RoundedCornerShape(24.dp))
                .background(inputGlassBg)
                .border(1.dp, inputBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // СМЕНА СОСТОЯНИЯ (ВВОД <-> ЗАПИСЬ)
            AnimatedContent(
                targetState = isRecording,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) togetherWith
                            fadeOut(animationSpec = tween(300))
                },
                label = "input_crossfade"
            ) { recording ->
                if (!recording) {
                    // --- 1. РЕЖИМ ВВОДА ТЕКСТА ---
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The clip comes before clickable, so the touch ripple is circular rather
                        // than square.
                        ModernStickerIcon(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .clickable {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    onStickerClick()
                                },
                            brush = Brush.linearGradient(colors = listOf(Color(0xFF00E5FF), Color(0xFF9D4EDD)))
                        )

                        Spacer(modifier = Modifier.width(10.dp))

                        // The placeholder and the field are stacked in the same Box. The
                        // placeholder is drawn first, so the field sits over it.
                        Box(
                            modifier = Modifier
                                .weight(1f) // Занимает всё доступное место по центру
                                .padding(bottom = 4.dp), // Чуть-чуть отступа снизу
                            contentAlignment = Alignment.TopStart // Плейсхолдер стартует сверху слева
                        ) {
                            // 1. Плейсхолдер (видим, когда пусто)
                            if (messageText.isEmpty()) {
                                // This test uses isEmpty, while the button uses isNotBlank. With
                                // only spaces typed, the placeholder hides but the button still
                                // shows the microphone.
                                Text(
                                    text = "печатать...",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color(0x66FFFFFF),
                                    fontSize = 16.sp,
                                    textAlign = TextAlign.Center // Печатать... остается в центре
                                )
                            }

                            // 2. Само поле ввода
                            BasicTextField(
                                value = messageText,
                                onValueChange = onMessageChange,
                                modifier = Modifier.fillMaxWidth().testTag("chat_input"),
                                textStyle = TextStyle(
                                    color = Color.White,
                                    fontSize = 16.sp
                                ),
                                maxLines = 5,
                                cursorBrush = SolidColor(Color(0xFF00E5FF))
                            )
                        }

                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            Icons.Default.AttachFile, "Прикрепить",
                            modifier = Modifier
                                .size(26.dp)
                                .rotate(-45f)
                                .clip(CircleShape)
                                .clickable { onAttachClick() },
                            tint = Color(0x99FFFFFF)
                        )
                    }
                } else {
                    // --- 2. РЕЖИМ ЗАПИСИ ---
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The transition lives only inside the recording branch, so the pulse runs
                        // only while that content is composed.
                        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
                        // The alpha swings from 0.3 to 1 and back, 600 ms each way.
                        val alpha by infiniteTransition.animateFloat(
                            initialValue = 0.3f, targetValue = 1f, label = "a",
                            animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse)
                        )

                        Box(
                            modifier = Modifier.size(12.dp)
                                .clip(CircleShape).background(Color(0xFFFF4E4E).copy(alpha = alpha))
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // Formats as minutes:seconds, zero-padded. Example: 75 gives "01:15".
                        // Minutes are not capped, so 6000 gives "100:00".
                        Text(
                            text = String.format("%02d:%02d", recordDurationSec / 60, recordDurationSec % 60),
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.weight(1f))
                        // The alpha is 1 minus clamp(dragOffset / -200, 0, 1). A drag of -50 px
                        // gives alpha 0.75. At -200 px the alpha is 0, which matches the cancel
                        // threshold in the gesture loop.
                        Text(
                            text = "< Свайп для отмены",
                            color = Color(0x80FFFFFF), fontSize = 14.sp,
                            modifier = Modifier.alpha(1f - (dragOffset / -200f).coerceIn(0f, 1f))
                        )
                    }
                }
            }
        }

        Spacer(Modifier.width(8.dp))

        // =======================================================
        // 3. ОТДЕЛЬНАЯ КНОПКА (Mic/Send)
        // =======================================================

        val buttonScale by animateFloatAsState(
            targetValue = if (isRecording) 1.2f else 1f,
            animationSpec = tween(300, easing = LinearOutSlowInEasing), label = "mic_scale"
        )

        // Recording wins over the other cases, then empty text, then the text color. While
        // recording, the button is red regardless of messageText.
        val buttonColor by animateColorAsState(
            targetValue = when {
                isRecording -> Color(0xFFFF4E4E) // Красный рекорд
                !isTextMode -> Color(0x33FFFFFF) // Матовый по умолчанию
                else -> Color(0xFF9D4EDD)        // Фиолетовый текстовый
            },
            label = "mic_color",
            animationSpec = tween(200)
        )

        // Иконка Mic/Send по центру кружка
        val iconTint = if (!isRecording && !isTextMode) Color(0x99FFFFFF) else Color.White

        Box(
            modifier = Modifier
                .offset { IntOffset(dragOffset.roundToInt(), 0) }
                .size(50.dp) // Размер кружка
                .testTag("send_button")
                .scale(buttonScale)
                .clip(CircleShape)
                .background(buttonColor)
                .border(1.dp, Color(0x1AFFFFFF), CircleShape)
                // Обработка нажатий
                .pointerInput(isTextMode) {
                    // pointerInput is keyed on isTextMode, so crossing between blank and non-blank
                    // text restarts this block and swaps the send handler for the record handler.
                    if (isTextMode) {
                        awaitEachGesture {
                            awaitFirstDown()
                            // This returns null if the pointer leaves the button or the up event
                            // was consumed elsewhere. In that case nothing is sent.
                            val up = waitForUpOrCancellation()
                            if (up != null) {
                                up.consume()
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                onSendClick()
                            }
                        }
                    } else {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // The permission is checked on every press, so a grant or revoke made
                            // in settings takes effect on the next press.
                            val granted = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                            if (!granted) {
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                // Ends this gesture without recording. awaitEachGesture waits for
                                // all pointers to lift before it accepts a new press.
                                return@awaitEachGesture
                            }
                            down.consume()
                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            // The counters are reset before isRecording turns true, so the readout
                            // and the timer start from 00:00 rather than the previous value.
                            recordDurationSec = 0
                            dragOffset = 0f
                            isRecording = true
                            onVoiceStart()

                            // Свайп влево дальше порога отменяет запись
                            var cancelled = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the original pointer is missing from an event, the loop ends
                                // as if the finger had lifted. That path leads to stop, not
                                // cancel.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                // Accumulates horizontal deltas and clamps them at 0, so dragging
                                // right never moves the button right. Example: -150 then +30 gives
                                // -120.
                                dragOffset = (dragOffset + change.positionChange().x).coerceAtMost(0f)
                                change.consume()
                                // The threshold is strictly beyond 200 raw pixels, not dp, so the
                                // physical swipe distance depends on screen density.
                                if (dragOffset < -200f) {
                                    cancelled = true
                                    break
                                }
                            }

                            // Clearing isRecording cancels the timer effect. The recordDurationSec
                            // read below is the last whole-second count.
                            isRecording = false
                            dragOffset = 0f
                            if (cancelled) {
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                onVoiceCancel()
                            } else {
                                // The duration passed here is whole seconds converted to
                                // milliseconds. Sub-second time is dropped.
                                onVoiceStop(recordDurationSec * 1000)
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Сам значок по центру
            AnimatedContent(
                targetState = isTextMode,
                label = "icon_morph"
            ) { isText ->
                if (isText) {
                    // The 2 dp horizontal nudge shifts the send glyph slightly right of center.
                    Icon(Icons.Default.Send, null, modifier = Modifier.size(24.dp).offset(2.dp), tint = iconTint)
                } else {
                    // The microphone grows to 28 dp while recording, on top of the 1.2x scale of
                    // the whole button.
                    Icon(Icons.Default.Mic, null, modifier = Modifier.size(if (isRecording) 28.dp else 24.dp), tint = iconTint)
                }
            }
        }
    }
}

/**
 * Draws a sticker face: a rounded square with the bottom-right corner cut and folded, two dot eyes
 * and a smile. Every coordinate is a fraction of the inner width and height plus the inset p, so
 * the glyph scales with the modifier's size.
 */
@Composable
fun ModernStickerIcon(modifier: Modifier = Modifier, brush: Brush) {
    Canvas(modifier = modifier) {
        // The 3 dp inset keeps the 1.8 dp round-capped stroke inside the canvas, so it is not
        // clipped at the edges.
        val p = 3.dp.toPx()
        // Example: on a 28 dp canvas, the drawing area is 22 dp square.
        val w = size.width - p * 2
        val h = size.height - p * 2
        val sw = 1.8.dp.toPx()
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val outline = Path().apply {
            // The outline starts on the bottom edge at 70% width and runs left. It rounds the
            // bottom-left, top-left and top-right corners with quadratic curves. It then goes down
            // the right side to 70% height and closes with a diagonal back to the start, cutting
            // the bottom-right corner.
            moveTo(w * 0.7f + p, h + p); lineTo(w * 0.2f + p, h + p); quadraticBezierTo(0f + p, h + p, 0f + p, h * 0.8f + p)
            lineTo(0f + p, h * 0.2f + p); quadraticBezierTo(0f + p, 0f + p, w * 0.2f + p, 0f + p); lineTo(w * 0.8f + p, 0f + p)
            quadraticBezierTo(w + p, 0f + p, w + p, h * 0.2f + p); lineTo(w + p, h * 0.7f + p); lineTo(w * 0.7f + p, h + p); close()
        }
        // The fold runs from the right edge at 70% height inward to 75% width. It curves down at
        // (70%, 70%) and ends on the bottom edge at 70% width, tracing the turned-over corner
        // inside the cut.
        val corner = Path().apply { moveTo(w + p, h * 0.7f + p); lineTo(w * 0.75f + p, h * 0.7f + p); quadraticBezierTo(w * 0.7f + p, h * 0.7f + p, w * 0.7f + p, h * 0.75f + p); lineTo(w * 0.7f + p, h + p) }
        drawPath(outline, brush, style = stroke)
        drawPath(corner, brush, style = stroke)
        // Each eye is a filled dot with radius 0.7 times the stroke width. The eyes sit at 35% and
        // 65% width and 40% height.
        drawCircle(brush, radius = sw * 0.7f, center = Offset(w * 0.35f + p, h * 0.4f + p))
        drawCircle(brush, radius = sw * 0.7f, center = Offset(w * 0.65f + p, h * 0.4f + p))
        // The mouth runs from 30% to 70% width at 65% height, with its control point lower at 85%.
        // Its lowest point is therefore 0.25*0.65 + 0.5*0.85 + 0.25*0.65 = 0.75 of the height,
        // giving a downward bow.
        val mouth = Path().apply { moveTo(w * 0.3f + p, h * 0.65f + p); quadraticBezierTo(w * 0.5f + p, h * 0.85f + p, w * 0.7f + p, h * 0.65f + p) }
        drawPath(mouth, brush, style = stroke)
    }
}
