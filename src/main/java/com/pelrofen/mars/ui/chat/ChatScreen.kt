/*
 * Shows one conversation, with the messages from ChatViewModel newest first in a reversed list so
 * the newest sits at the bottom. ChatScreen owns the screen state as remembered MutableStates and
 * hands them to each MessageBubble, whose menu and gestures write reply, edit, selection and
 * forward choices back; the input, top bar and forward sheet then act on those same values. A
 * message's kind and media address come from mediaKind and mediaSource, which read its fields or a
 * §§§MEDIA marker in its text. The fullscreen image, video, photo editor and forward sheet are
 * overlays in one Box, and Back closes them in a fixed order.
 */
package com.pelrofen.mars.ui.chat

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.ui.theme.MarsColors
import com.pelrofen.mars.util.MarsVoicePlayerManager
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shared gradient brushes: other people's bubbles and the reply strip use glassBg, my bubbles
 * myBubbleBg, and unhighlighted bubble borders glassBorder.
 */
private val glassBg = Brush.linearGradient(colors = listOf(Color(0xCC1A1A1C), Color(0x99000000)))
private val glassBorder = Brush.linearGradient(colors = listOf(Color(0x33FFFFFF), Color(0x00FFFFFF)))
private val myBubbleBg = Brush.linearGradient(colors = listOf(Color(0x999D4EDD), Color(0x6600E5FF)))
/**
 * accent colours the highlight border, the reply and quote bars, the READ mark and the voice
 * slider.
 */
private val accent = Color(0xFF00E5FF)
/**
 * The order of this list is the order of the reaction row in every message menu.
 */
private val reactionEmojis = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/**
 * The media kind of a message: taken from a leading §§§MEDIA:KIND§§§ marker (VOICE:7 gives VOICE),
 * otherwise the stored type.
 */
private fun mediaKind(msg: ChatMessage): String =
    if (msg.text.startsWith("§§§MEDIA:")) msg.text.removePrefix("§§§MEDIA:").substringBefore("§§§").substringBefore(":") else msg.type

/**
 * The media address: mediaUrl, else the text after the last marker. A relative path is resolved
 * against the server address. Null when the message has no media yet (an upload placeholder).
 */
private fun mediaSource(msg: ChatMessage): String? {
    // mediaUrl wins when set; otherwise the address is whatever follows the last marker, so
    // "§§§MEDIA:IMAGE§§§media/a.png" gives "media/a.png".
    val raw = msg.mediaUrl ?: if (msg.text.contains("§§§MEDIA:")) msg.text.substringAfterLast("§§§") else null
    // A placeholder ending in its marker, such as "§§§MEDIA:VOICE:7§§§", yields "" and so null,
    // and the bubble falls back to showing text.
    if (raw.isNullOrBlank()) return null
    // baseUrl always ends in "/", so trimming leading slashes leaves exactly one: "/media/a.png"
    // is appended as "media/a.png".
    return if (raw.contains("://")) raw else RetrofitClient.baseUrl + raw.trimStart('/')
}

/**
 * A sent message reaches the list a moment after the tap, and a list scrolled before it is laid out
 * keeps it just below the bottom edge: waits until the list holds one more item, then scrolls to
 * the newest.
 */
private suspend fun scrollToTopWhenSent(listState: LazyListState) {
    // The count is taken now, before the new item shows up, and first() suspends until a layout
    // holds more items; if nothing arrives, the wait ends only when the screen's scope is
    // cancelled.
    val countBefore = listState.layoutInfo.totalItemsCount
    snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > countBefore }
    scrollToTop(listState)
}

/**
 * SENT, DELIVERED, UPLOADING and any other status get the single tick.
 */
private fun statusMark(status: String): String = when (status) {
    "PENDING" -> "🕓"
    "READ" -> "✓✓"
    "FAILED" -> "❌"
    else -> "✓"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    name: String,
    avatarUrl: String?,
    onBackClick: () -> Unit,
    chatViewModel: ChatViewModel,
    highlightId: String?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The State object itself goes to MessageJumpHandler below, while messages is the value this
    // composition reads for the list and the copy action.
    val messagesState = chatViewModel.messages.collectAsState()
    val messages = messagesState.value
    // Presence and typing text come straight from the view model for the top bar.
    val isOnline by chatViewModel.isOnline.collectAsState()
    val lastSeen by chatViewModel.lastSeen.collectAsState()
    val typingText by chatViewModel.typingStatusText.collectAsState()
    // One list state, shared by the list, the jump handler and the scroll-after-send helpers.
    val listState = rememberLazyListState()

    // These states are remembered here and passed down by reference, so a bubble's menu or swipe
    // can set them and the input, the strip and the top bar react.
    val messageText = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val editMsg = remember { mutableStateOf<ChatMessage?>(null) }
    // A non-empty set puts every bubble in selection mode and lets Back clear it.
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Both of these are handed to ForwardMessageAction and ForwardProfileItem; dismissing the
    // sheet resets both.
    val msgsToForward = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showForward = remember { mutableStateOf(false) }
    val forwardTargets = remember { mutableStateOf<List<ForwardProfileDto>>(emptyList()) }
    // Compared with each message id to draw the thick accent border; MessageJumpHandler receives
    // it.
    val highlightedId = remember { mutableStateOf<String?>(null) }
    // An empty string means the viewer is closed.
    val fsImageUri = remember { mutableStateOf("") }
    // The same empty-means-closed rule as fsImageUri, for the video player.
    val fsVideoUri = remember { mutableStateOf("") }
    // A non-null Uri opens PhotoEditorScreen over the chat.
    val editorUri = remember { mutableStateOf<Uri?>(null) }
    val showStickers = remember { mutableStateOf(false) }

    // One player for all voice bubbles, kept across recompositions so playback state outlives
    // scrolling.
    val voicePlayer = remember { MarsVoicePlayerManager(context) }
    DisposableEffect(Unit) {
        // The progress loop runs in the composition's coroutine scope for as long as this effect
        // lives.
        val progressJob = scope.launch { voiceProgressLoop(voicePlayer) }
        // The returned ChatDisposeEffect is the effect's dispose handler, which runs when the
        // screen leaves composition and holds the job, the player and the view model.
        ChatDisposeEffect(progressJob, voicePlayer, chatViewModel)
    }

    val jumpTo = remember { MessageJumpHandler(scope, messagesState, listState, highlightedId) }
    // Survives recomposition, so the jump happens once even as the effect's keys change.
    var highlightHandled by remember { mutableStateOf(false) }
    // Keying on messages.isNotEmpty() reruns the effect when the first messages arrive: opened
    // with a highlightId and an empty list, it waits, then jumps once the list fills.
    LaunchedEffect(highlightId, messages.isNotEmpty()) {
        if (highlightId != null && messages.isNotEmpty() && !highlightHandled) {
            highlightHandled = true
            jumpTo(highlightId)
        }
    }

    // Images go through the photo editor first; everything else is uploaded as picked.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A null type from the resolver counts as not an image, so the file uploads directly.
            if (context.contentResolver.getType(uri)?.startsWith("image/") == true) editorUri.value = uri
            else chatViewModel.uploadFile(uri, context)
        }
    }

    // Disabled when nothing is open, so Back then reaches the handlers outside this screen.
    BackHandler(
        enabled = editorUri.value != null || fsImageUri.value.isNotEmpty() || fsVideoUri.value.isNotEmpty() ||
            showStickers.value || selectedIds.value.isNotEmpty()
    ) {
        // Each press closes only the top item: the editor first, then the image, the video, the
        // stickers, and last the selection.
        when {
            editorUri.value != null -> editorUri.value = null
            fsImageUri.value.isNotEmpty() -> fsImageUri.value = ""
            fsVideoUri.value.isNotEmpty() -> fsVideoUri.value = ""
            showStickers.value -> showStickers.value = false
            else -> selectedIds.value = emptySet()
        }
    }

    // Children placed later in the Box draw over earlier ones, so the overlays after the column
    // appear over the chat.
    Box(modifier = Modifier.fillMaxSize()) {
        // imePadding lifts the input above the keyboard, and the list shrinks through its weight.
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            // The top bar shows the selection count and routes copy and delete to the current
            // selectedIds; both clear the selection afterwards.
            MarsChatTopBar(
                contactName = name,
                contactAvatarUrl = avatarUrl,
                selectedMessagesCount = selectedIds.value.size,
                isOnline = isOnline,
                lastSeenText = lastSeen,
                typingText = typingText,
                onBackClick = onBackClick,
                onProfileClick = {},
                onClearSelection = { selectedIds.value = emptySet() },
                onCopyClick = {
                    // Oldest first, one message per line
                    val copied = messages.filter { it.id in selectedIds.value }.reversed()
                        .joinToString("\n") { formatPreviewText(it.text) }
                    clipboard.setText(AnnotatedString(copied))
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                    selectedIds.value = emptySet()
                },
                onDeleteClick = {
                    chatViewModel.deleteMessages(selectedIds.value)
                    selectedIds.value = emptySet()
                }
            )

            // messages is newest first, so a reversed layout keeps the newest at the bottom.
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("message_list"),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom)
            ) {
                // Keying by id keeps each bubble's own state, such as its swipe offset and open
                // menu, attached to its message as new ones arrive; two messages with the same id
                // would make LazyColumn throw.
                items(messages, key = { it.id }) { msg ->
                    MessageBubble(
                        msg = msg,
                        vm = chatViewModel,
                        voicePlayer = voicePlayer,
                        selectedIds = selectedIds,
                        isHighlighted = highlightedId.value == msg.id,
                        replyTo = replyTo,
                        editMsg = editMsg,
                        messageText = messageText,
                        msgsToForward = msgsToForward,
                        showForward = showForward,
                        onJump = jumpTo,
                        onOpenImage = FsImageUriSetter(fsImageUri),
                        onOpenVideo = FsVideoUriSetter(fsVideoUri)
                    )
                }
            }

            // Плашка ответа / редактирования над полем ввода
            val pending = editMsg.value ?: replyTo.value
            // pending takes the edit when both are set, and the strip's label follows the same
            // choice.
            if (pending != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(glassBg)
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A thin accent bar marks the strip, as in quotes inside bubbles.
                    Box(Modifier.width(3.dp).height(32.dp).background(accent))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(if (editMsg.value != null) "Редактирование" else "Ответ", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(formatPreviewText(pending.text), color = Color(0xCCFFFFFF), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Cancelling clears the field only when leaving an edit, so typed text
                    // survives dropping a reply.
                    IconButton(onClick = {
                        if (editMsg.value != null) messageText.value = ""
                        editMsg.value = null
                        replyTo.value = null
                    }) { Icon(Icons.Default.Close, "Отмена", tint = Color(0x99FFFFFF)) }
                }
            }

            // A sticker is sent as an IMAGE message whose text carries the marker and URL and
            // whose mediaUrl is set, so mediaKind and mediaSource render it as a picture.
            if (showStickers.value) {
                MarsStickerMenu(onStickerSelected = { sticker ->
                    chatViewModel.sendMessage("§§§MEDIA:IMAGE§§§${sticker.url}", type = "IMAGE", mediaUrl = sticker.url)
                    showStickers.value = false
                    scope.launch { scrollToTopWhenSent(listState) }
                })
            }

            // Typing calls notifyTyping only for non-blank text. On send, editing is captured
            // before the fields reset, and the text goes either to editMessage or to sendMessage
            // with the reply's id and text. An edit adds no list item, so waiting for the count to
            // grow would never finish; it scrolls at once instead, while a new message waits for
            // its item. The voice stop converts milliseconds by integer division, so 7400 becomes
            // 7 seconds.
            MarsChatInput(
                messageText = messageText.value,
                onMessageChange = {
                    messageText.value = it
                    if (it.isNotBlank()) chatViewModel.notifyTyping()
                },
                onSendClick = {
                    val editing = editMsg.value
                    if (editing != null) chatViewModel.editMessage(editing.id, messageText.value)
                    else chatViewModel.sendMessage(messageText.value, replyTo.value?.id, replyTo.value?.text)
                    messageText.value = ""
                    editMsg.value = null
                    replyTo.value = null
                    scope.launch { if (editing == null) scrollToTopWhenSent(listState) else scrollToTop(listState) }
                },
                onAttachClick = { pickFile.launch("*/*") },
                onStickerClick = { showStickers.value = !showStickers.value },
                onVoiceStart = { chatViewModel.startRecording() },
                // MarsChatInput reports whole seconds in milliseconds
                onVoiceStop = { durationMs -> chatViewModel.stopRecording(durationMs / 1000) },
                onVoiceCancel = { chatViewModel.cancelRecording() }
            )
        }

        // Tapping the black backdrop or the close button closes the viewer by emptying fsImageUri.
        if (fsImageUri.value.isNotEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black).clickable { fsImageUri.value = "" },
                contentAlignment = Alignment.Center
            ) {
                // ContentScale.Fit shows the whole picture with bars at the sides or top, unlike
                // the cropped thumbnail in the bubble.
                AsyncImage(model = fsImageUri.value, contentDescription = "Фотография", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                CloseButton(Modifier.align(Alignment.TopEnd)) { fsImageUri.value = "" }
            }
        }

        if (fsVideoUri.value.isNotEmpty()) {
            // The player exists only while this branch is composed, and its disposal is tied to
            // FullScreenVideo.
            FullScreenVideo(fsVideoUri.value) { fsVideoUri.value = "" }
        }

        // The editor closes before the edited image is handed to uploadFile.
        editorUri.value?.let { uri ->
            PhotoEditorScreen(
                imageUri = uri,
                onDismiss = { editorUri.value = null },
                onSave = { edited ->
                    editorUri.value = null
                    chatViewModel.uploadFile(edited, context)
                }
            )
        }

        if (showForward.value) {
            // LaunchedEffect(Unit) inside the if runs each time the sheet opens, so the targets
            // reload on every open.
            LaunchedEffect(Unit) { forwardTargets.value = chatViewModel.loadForwardTargets() }
            // Dismissing closes the sheet and forgets the messages picked for forwarding.
            ModalBottomSheet(
                onDismissRequest = {
                    showForward.value = false
                    msgsToForward.value = emptySet()
                },
                containerColor = Color(0xF01A1A1C)
            ) {
                Text("Переслать", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                // This text also shows on the first open until loadForwardTargets returns, since
                // the list starts empty.
                if (forwardTargets.value.isEmpty()) {
                    Text("Нет собеседников", color = MarsColors.TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
                }
                // ForwardProfileItem yields a function of the item scope and an index, called once
                // per row below; it gets the forwarding, sheet and selection states.
                val forwardRow = ForwardProfileItem(forwardTargets.value, chatViewModel, context, msgsToForward, showForward, selectedIds)
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(horizontal = 16.dp).navigationBarsPadding()) {
                    // Rows go by index over forwardTargets, all with one content type.
                    items(forwardTargets.value.size, contentType = NullContentType) { i -> forwardRow(this, i) }
                }
            }
        }
    }
}

/**
 * One message row, at the end for mine and at the start for others, with a swipe to reply, tap
 * gestures for selection or the menu, and a menu of reactions and actions. Its body is chosen by
 * kind and src: an image, video, voice, audio or file row when media exists, else formatted text.
 * A quote on top jumps to the quoted message, and time, status and reaction sit below.
 */
@Composable
private fun MessageBubble(
    msg: ChatMessage,
    vm: ChatViewModel,
    voicePlayer: MarsVoicePlayerManager,
    selectedIds: MutableState<Set<String>>,
    isHighlighted: Boolean,
    replyTo: MutableState<ChatMessage?>,
    editMsg: MutableState<ChatMessage?>,
    messageText: MutableState<String>,
    msgsToForward: MutableState<Set<String>>,
    showForward: MutableState<Boolean>,
    onJump: (String) -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current
    // Coroutines from this bubble's gestures run in its own scope and stop when it leaves the
    // list.
    val scope = rememberCoroutineScope()
    val showMenu = remember { mutableStateOf(false) }
    // Horizontal pixel offset of the bubble during a swipe, 0 at rest.
    val offsetX = remember { Animatable(0f) }
    // Any selection at all puts every bubble in selection mode.
    val isSelectionMode = selectedIds.value.isNotEmpty()
    val kind = mediaKind(msg)
    val src = mediaSource(msg)
    val bubbleShape = RoundedCornerShape(18.dp)

    // A selected message gets a tinted band across the full width behind it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (msg.id in selectedIds.value) Color(0x3300E5FF) else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(vertical = 2.dp),
        contentAlignment = if (msg.isFromMe) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Column(
            horizontalAlignment = if (msg.isFromMe) Alignment.End else Alignment.Start,
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .widthIn(max = 300.dp)
                // Свайп влево — ответ
                .pointerInput(msg) {
                    // Each drag step is consumed, keeping it from other gesture handlers, and
                    // launches dragSwipeOffset; release passes ReplyToAction to
                    // completeSwipeToReply, and a cancel resets the offset.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { completeSwipeToReply(offsetX, haptic, ReplyToAction(msg, replyTo)) } },
                        onDragCancel = { scope.launch { resetSwipeOffset(offsetX) } }
                    ) { change, dragAmount ->
                        change.consume()
                        scope.launch { dragSwipeOffset(offsetX, dragAmount) }
                    }
                }
        ) {
            // msg_<id> tags each bubble for tests; the highlighted one gets a 2 dp solid accent
            // border instead of the 1 dp gradient.
            Column(
                modifier = Modifier
                    .testTag("msg_" + msg.id)
                    .clip(bubbleShape)
                    .background(if (msg.isFromMe) myBubbleBg else glassBg)
                    .border(if (isHighlighted) 2.dp else 1.dp, if (isHighlighted) SolidColor(accent) else glassBorder, bubbleShape)
                    .pointerInput(isSelectionMode) {
                        // The detector restarts when selection mode flips, so it always holds the
                        // current mode; it gets the select toggle and the menu flag to act on.
                        marsBubbleTapGestures(haptic, isSelectionMode, MessageSelectToggle(msg, selectedIds), showMenu)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Цитата: нажатие прокручивает к исходному сообщению
                msg.replyMsg?.let { quote ->
                    Row(
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .height(IntrinsicSize.Min)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0x22FFFFFF))
                            .clickable { onJump(msg.replyId ?: quote) }
                    ) {
                        // The bar fills the quote's height through IntrinsicSize.Min on the row; a
                        // tap passes replyId to onJump, or the quoted text itself when replyId is
                        // null.
                        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
                        Text(formatPreviewText(quote), color = Color(0xCCFFFFFF), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }

                when {
                    // The first matching branch wins; a known kind without src, and any other kind
                    // such as TEXT, fall through to the text branch.
                    src != null && kind == "IMAGE" -> AsyncImage(
                        model = src,
                        contentDescription = "Фотография",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpenImage(src) }
                    )
                    src != null && kind == "VIDEO" -> Row(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { onOpenVideo(src) }.padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.PlayCircle, "Смотреть", tint = Color.White, modifier = Modifier.size(40.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("🎥 Видео", color = Color.White, fontSize = 16.sp)
                    }
                    src != null && kind == "VOICE" -> {
                        // duration wins; otherwise the seconds are parsed from the marker,
                        // "§§§MEDIA:VOICE:75§§§…" giving 75, shown as "1:15". If neither yields a
                        // number, the label stays empty.
                        val seconds = msg.duration ?: msg.text.substringAfter("§§§MEDIA:VOICE:", "").substringBefore("§§§").toIntOrNull()
                        VoiceRow(src, seconds?.let { "%d:%02d".format(it / 60, it % 60) } ?: "", voicePlayer)
                    }
                    // Audio plays on its own player in AudioRow, not on the shared voice player.
                    src != null && kind == "AUDIO" -> AudioRow(src)
                    src != null && kind == "FILE" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, "Файл", tint = accent, modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(8.dp))
                        // A file shows its name, the last path segment of the address.
                        Text(src.substringAfterLast('/'), color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    else -> Text(formatPreviewText(msg.text), color = Color.White, fontSize = 16.sp)
                }

                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // Every bubble shows the time; only mine add the status mark, coloured with
                    // accent once READ.
                    Text(msg.time, color = MarsColors.TextSecondary, fontSize = 11.sp)
                    if (msg.isFromMe) {
                        Spacer(Modifier.width(4.dp))
                        Text(statusMark(msg.status), color = if (msg.status == "READ") accent else MarsColors.TextSecondary, fontSize = 11.sp)
                    }
                }
            }

            // A blank reaction hides the badge, which is how a cleared reaction disappears; the -6
            // dp offset lifts it to overlap the bubble's lower edge.
            msg.reaction?.takeIf { it.isNotBlank() }?.let { reaction ->
                Text(
                    reaction,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .offset(y = (-6).dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MarsColors.Glass)
                        .border(1.dp, MarsColors.GlassBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }

            // showMenu, which the tap gestures also receive, opens this menu; the reaction row
            // sits above the action list.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
                containerColor = Color(0xF01A1A1C)
            ) {
                Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                    reactionEmojis.forEach { emoji ->
                        Text(
                            emoji,
                            fontSize = 22.sp,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (msg.reaction == emoji) Color(0x3300E5FF) else Color.Transparent)
                                .clickable {
                                    // The same emoji again removes the reaction
                                    ReactionSetter(vm, msg)(if (msg.reaction == emoji) "" else emoji)
                                    showMenu.value = false
                                }
                                .padding(6.dp)
                        )
                    }
                }
                // Edit appears only for my text messages, so media and stickers cannot be edited;
                // Delete is recognised by its label to draw it red.
                val actions = buildList<Pair<String, () -> Unit>> {
                    add("Ответить" to ReplyToAction(msg, replyTo))
                    if (msg.isFromMe && kind == "TEXT") add("Редактировать" to EditMessageAction(msg, editMsg, messageText))
                    add("Копировать" to CopyMessageAction(clipboard, msg, context))
                    add("Переслать" to ForwardMessageAction(msg, msgsToForward, showForward))
                    add("Удалить" to DeleteMessageAction(vm, msg))
                    add("Выбрать" to MessageSelectToggle(msg, selectedIds))
                }
                // The menu is closed before the chosen action runs.
                actions.forEach { (label, action) ->
                    DropdownMenuItem(
                        text = { Text(label, color = if (label == "Удалить") Color(0xFFFF4E4E) else Color.White) },
                        onClick = {
                            showMenu.value = false
                            action()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Play/pause and progress for a voice or audio message; playback goes through the screen's
 * [MarsVoicePlayerManager], so starting one message stops another.
 */
@Composable
private fun VoiceRow(src: String, label: String, voicePlayer: MarsVoicePlayerManager) {
    // The shared player's state tells which address is playing; only the row whose src matches
    // shows pause and live progress, the others show play at 0.
    val playingUrl by voicePlayer.currentPlayingUrl.collectAsState()
    val isPlaying by voicePlayer.isPlaying.collectAsState()
    val progress by voicePlayer.progress.collectAsState()
    val isThis = playingUrl == src
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { voicePlayer.play(src) }) {
            Icon(
                if (isThis && isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (isThis && isPlaying) "Пауза" else "Слушать",
                tint = Color.White
            )
        }
        // Dragging seeks the message that is playing
        Slider(
            value = if (isThis) progress else 0f,
            onValueChange = { voicePlayer.seekTo(src, it) },
            modifier = Modifier.width(120.dp).testTag("voice_seek"),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = Color(0x33FFFFFF))
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color(0x99FFFFFF), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** An audio file plays in its bubble, on a player of its own that is released with the bubble. */
@Composable
private fun AudioRow(src: String) {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(false) }
    // A new player is built only when src changes, and it is not prepared until the first tap.
    val exoPlayer = remember(src) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(src)) } }
    DisposableEffect(exoPlayer) {
        // Nothing here writes isPlaying; it is handed to AudioPlayerListener, which is registered
        // on the player.
        val listener = AudioPlayerListener(isPlaying)
        exoPlayer.addListener(listener)
        AudioPlayerDisposable(exoPlayer, listener)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The first tap prepares an idle player and a finished one rewinds to 0; then
        // playWhenReady flips against the shown state, so the same button plays and pauses.
        IconButton(onClick = {
            if (exoPlayer.playbackState == Player.STATE_IDLE) exoPlayer.prepare()
            if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0)
            exoPlayer.playWhenReady = !isPlaying.value
        }) {
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (isPlaying.value) "Пауза" else "Слушать",
                tint = Color.White
            )
        }
        Text("🎵 " + src.substringAfterLast('/'), color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun FullScreenVideo(uri: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Prepared and set to play on creation, so the video starts as soon as the overlay opens; a
    // new uri builds a new player.
    val exoPlayer = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
        }
    }
    // ExoPlayerDispose is the dispose handler for this player.
    DisposableEffect(exoPlayer) { ExoPlayerDispose(exoPlayer) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once, so the view is bound to this player only when it is created.
        AndroidView(factory = { PlayerView(it).apply { setPlayer(exoPlayer) } }, modifier = Modifier.fillMaxSize())
        CloseButton(Modifier.align(Alignment.TopEnd), onClose)
    }
}

@Composable
private fun CloseButton(modifier: Modifier, onClick: () -> Unit) {
    // statusBarsPadding keeps the button below the status bar, and a circular background sits
    // behind the icon.
    IconButton(
        onClick = onClick,
        modifier = modifier.statusBarsPadding().padding(12.dp).background(Color(0x80000000), CircleShape)
    ) { Icon(Icons.Default.Close, "Закрыть", tint = Color.White) }
}
