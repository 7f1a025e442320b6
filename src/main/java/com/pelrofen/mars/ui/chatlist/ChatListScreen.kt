/*
 * Renders the chat list from a ChatListScreenState and reports taps, deletions and refreshes
 * through callbacks, keeping only UI state of its own. ChatListScreen holds three pieces of that
 * state: whether the first-run guide is visible, whether the main content is visible (both seeded
 * from the guide_passed flag in SharedPreferences), and the set of selected chat ids. The
 * selection drives ChatListTopBar, which turns into a counter with a delete button while any chat
 * is selected, and the highlight and tap handling of each ChatRow. The body picks a large spinner,
 * an empty message or a LazyColumn of rows from the loading flag and the list size.
 * ChatListGuidePanel is stacked above all of it as a centered card until the user confirms it.
 */
package com.pelrofen.mars.ui.chatlist

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrofen.mars.ui.common.GlassTopBar
import com.pelrofen.mars.ui.common.MarsAvatar
import com.pelrofen.mars.ui.theme.MarsColors
import kotlinx.coroutines.launch

/**
 * The chat list. The background belongs to the root of the activity, so this screen only draws
 * its own layer: the glass top bar (or the selection bar) and the list. On the first run a guide
 * panel is shown instead until the user confirms it.
 */
@Composable
fun ChatListScreen(
    state: ChatListScreenState,
    onSettingsClick: () -> Unit,
    onContactsClick: () -> Unit,
    onChatClick: (String, String, String?) -> Unit,
    onDeleteChats: (Set<String>) -> Unit,
    onRefresh: () -> Unit
) {
    // Used only to open the preferences file below.
    val context = LocalContext.current
    // Handed to ChatLongPressAction for every row.
    val view = LocalView.current
    // The scope is tied to this composition, so a passGuide launched from it is cancelled if the
    // screen leaves composition first.
    val scope = rememberCoroutineScope()
    // remember opens the "mars_cache" file once per entry into composition. The same instance is
    // passed to passGuide, so the flag is read from and written to one file.
    val prefs = remember { context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE) }

    // The guide and the main content are never shown together: passGuide hides the panel first
    // and shows the content only after the panel's exit animation.
    val guidePassed = remember { prefs.getBoolean("guide_passed", false) }
    // The two flags start as opposites, so exactly one of the two layers is visible at first.
    val showGuidePanel = remember { mutableStateOf(!guidePassed) }
    val showMainContent = remember { mutableStateOf(guidePassed) }

    // Holds the selected chatIds. An empty set means selection mode is off; any id in it switches
    // both the bar and the tap behaviour of the rows.
    val selChats: MutableState<Set<String>> = remember { mutableStateOf(setOf<String>()) }

    // Refreshes the list every time the screen comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the observer, which is registered only once per lifecycleOwner, always call the latest
    // onRefresh without being re-added on each recomposition.
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    // Keyed on lifecycleOwner, so the observer is registered again only if the owner changes. The
    // returned object is the DisposableEffect result, disposed when the key changes or the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle replays the events up to ON_RESUME.
        // The first show therefore triggers a refresh too, not only later returns to the
        // foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnRefresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Children of a Box draw in order, so the guide panel, declared second, sits above the
    // content.
    Box(modifier = Modifier.fillMaxSize()) {
        // The content fades in over 400 ms and out over 200 ms.
        AnimatedVisibility(
            visible = showMainContent.value,
            enter = fadeIn(animationSpec = tween(400)),
            exit = fadeOut(animationSpec = tween(200))
        ) {
            // These values are read inside the visibility block, so changes to state or the
            // selection recompose only this content.
            val chats = state.chats
            val selected = selChats.value
            // isSel is computed once per composition and passed to every row's tap action, so all
            // rows see the same selection mode.
            val isSel = selected.isNotEmpty()

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
            ) {
                // A selectedCount above zero switches the bar into selection mode. The delete
                // handler passes the current set to onDeleteChats before clearing it, so the
                // callback receives the ids that were selected.
                ChatListTopBar(
                    selectedCount = selected.size,
                    // With a list already on screen the loader is a small one in the bar.
                    showSmallLoader = state.isLoading && chats.isNotEmpty(),
                    onContactsClick = onContactsClick,
                    onSettingsClick = onSettingsClick,
                    onClearSelection = { selChats.value = emptySet() },
                    onDeleteClick = {
                        onDeleteChats(selChats.value)
                        selChats.value = emptySet()
                    }
                )

                // weight(1f) gives the body all the height left under the bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Branch order matters. For example, an empty list with isLoading true shows
                    // the centred spinner; an empty list without loading shows the "no chats"
                    // text; any non-empty list shows rows, with the small loader in the bar while
                    // loading.
                    when {
                        chats.isEmpty() && state.isLoading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = MarsColors.AccentBright
                            )
                        }

                        chats.isEmpty() -> {
                            Text(
                                text = "Нет чатов",
                                modifier = Modifier.align(Alignment.Center),
                                color = MarsColors.TextSecondary,
                                fontSize = 16.sp
                            )
                        }

                        else -> {
                            // The key and content type are looked up by index in the same list
                            // whose size is the item count.
                            val keyAt = ItemKeyAt({ item -> (item as ChatUiModel).chatId }, chats)
                            // The vertical 4.dp content padding is applied inside the scrollable
                            // area, so it scrolls with the rows.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 4.dp)
                            ) {
                                // Keys must be unique within a LazyColumn, so each chatId may
                                // appear only once in chats. When keyAt returns null, the index
                                // itself becomes the key.
                                items(
                                    count = chats.size,
                                    key = { index -> keyAt(index) ?: index },
                                    contentType = ItemContentTypeAt(NullContentType, chats)
                                ) { index ->
                                    val chat = chats[index]
                                    // Membership is checked against the snapshot taken above, so
                                    // every row in one composition agrees with isSel.
                                    val isSelected = chat.chatId in selected
                                    // A chat missing from typingChats gives null, which compares
                                    // as not typing.
                                    ChatRow(
                                        chat = chat,
                                        isTyping = state.typingChats[chat.chatId] == true,
                                        isSelected = isSelected,
                                        onClick = ChatTapAction(isSel, isSelected, chat, onChatClick, selChats),
                                        onLongClick = ChatLongPressAction(view, chat, selChats)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The exit combines a 500 ms fade with a downward slide of a quarter of the panel's
        // height; for example, a 400 px tall panel moves 100 px.
        AnimatedVisibility(
            visible = showGuidePanel.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(500)) +
                slideOutVertically(animationSpec = tween(500)) { it / 4 }
        ) {
            // passGuide runs as a coroutine in the remembered scope rather than in the click
            // handler itself.
            ChatListGuidePanel(
                onPassClick = {
                    scope.launch { passGuide(prefs, showGuidePanel, showMainContent) }
                }
            )
        }
    }
}

/**
 * Shows one of two bar layouts inside GlassTopBar, chosen by selectedCount.
 */
@Composable
private fun ChatListTopBar(
    selectedCount: Int,
    showSmallLoader: Boolean,
    onContactsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onClearSelection: () -> Unit,
    onDeleteClick: () -> Unit
) {
    GlassTopBar {
        // Selection layout: a cancel button, the selected count and a red delete button.
        if (selectedCount > 0) {
            IconButton(onClick = onClearSelection) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Отмена",
                    tint = Color.White
                )
            }
            // weight(1f) on the count text pushes the delete button to the far end.
            Text(
                text = "Выбрано: $selectedCount",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onDeleteClick) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Удалить",
                    tint = Color(0xFFFF4E4E)
                )
            }
        } else {
            // Normal layout: the title, an optional small loader, then contacts and settings
            // buttons pushed to the end.
            Text(
                text = "Чаты",
                modifier = Modifier.padding(start = 16.dp),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // Drawn only while loading with a non-empty list; the empty case gets the large
            // spinner in the body instead.
            if (showSmallLoader) {
                Spacer(Modifier.width(12.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MarsColors.AccentBright,
                    strokeWidth = 2.dp
                )
            }
            // The weighted spacer takes the free width, so both icon buttons sit at the right
            // edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onContactsClick) {
                Icon(
                    imageVector = Icons.Default.Contacts,
                    contentDescription = "Контакты",
                    tint = Color.White
                )
            }
            IconButton(onClick = onSettingsClick) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "Настройки",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * One chat entry: an avatar, then a column with a name and time line above a preview and
 * unread-count line.
 */
@Composable
private fun ChatRow(
    chat: ChatUiModel,
    isTyping: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Modifier order matters here. The background and the click area come before padding, so both
    // the highlight and the touch target cover the padded area. The "chat_row_<chatId>" tag lets
    // UI tests find a row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chat_row_" + chat.chatId)
            .background(if (isSelected) MarsColors.Accent.copy(alpha = 0.2f) else Color.Transparent)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping to a circle before the background and border keeps both round. The border turns
        // bright accent while the row is selected.
        MarsAvatar(
            model = chat.avatarUrl,
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(Color(0x33FFFFFF))
                .border(
                    1.dp,
                    if (isSelected) MarsColors.AccentBright else MarsColors.GlassBorder,
                    CircleShape
                ),
            fallbackText = chat.name,
            fontSize = 22.sp
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = chat.name,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Read ticks appear only on chats whose last message is the user's own: a cyan
                // double tick when read, a grey single tick otherwise.
                if (chat.isFromMe) {
                    Text(
                        text = if (chat.isRead) "✓✓" else "✓",
                        color = if (chat.isRead) Color(0xFF00E5FF) else MarsColors.TextSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    text = chat.time,
                    color = MarsColors.TextSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While the chat is typing, the cyan typing label replaces the message preview.
                Text(
                    text = if (isTyping) "печатает..." else chat.text,
                    modifier = Modifier.weight(1f),
                    color = if (isTyping) Color(0xFF00E5FF) else Color(0xAAFFFFFF),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // No badge for zero. The 22.dp minimum size with an 11.dp corner radius makes a
                // single digit a circle, while longer counts such as 128 stretch it into a pill
                // with 6.dp side padding.
                if (chat.unreadCount > 0) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(MarsColors.Accent)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = chat.unreadCount.toString(),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centered first-run card with a title, usage hints and a confirm button that calls onPassClick.
 */
@Composable
private fun ChatListGuidePanel(onPassClick: () -> Unit) {
    // Both brushes are rebuilt on every recomposition of the panel.
    val panelBackground = Brush.linearGradient(colors = listOf(Color(0xCC1A1A1C), Color(0x99000000)))
    val panelBorder = Brush.linearGradient(colors = listOf(Color(0x33FFFFFF), Color(0x00FFFFFF)))

    // The outer 24.dp padding is the margin from the screen edges. Clip, background and border
    // then shape the card, and the inner 24.dp padding spaces its content.
    Column(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(panelBackground)
            .border(1.dp, panelBorder, RoundedCornerShape(24.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Добро пожаловать на Марс",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Нажмите на чат, чтобы открыть переписку.\n" +
                "Удерживайте чат, чтобы выделить и удалить его.\n" +
                "Новый чат можно начать из контактов.",
            color = Color(0xAAFFFFFF),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // The button only reports the click; hiding the panel is left to the caller.
        Button(
            onClick = onPassClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = MarsColors.Accent,
                contentColor = Color.White
            )
        ) {
            Text(text = "Понятно", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
