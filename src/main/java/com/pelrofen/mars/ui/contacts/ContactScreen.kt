/*
 * Shows the contacts screen from a ContactUiState and sends search edits, back, contact taps and
 * retries out through callbacks. ContactScreen owns only the READ_CONTACTS permission flag. It
 * checks the flag on entry, asks once through an activity-result launcher, and on a grant calls
 * the retry callback so the data is loaded again. Until the permission is held, the body is an
 * explanation with a button that asks again. Once held, ContactSearchField and a body chosen among
 * loading, error and list follow the glass ContactTopBar, and each ContactRow marks registered
 * contacts with an accent border and a badge.
 */
package com.pelrofen.mars.ui.contacts

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.pelrofen.mars.data.model.Contact
import com.pelrofen.mars.ui.common.GlassTopBar
import com.pelrofen.mars.ui.common.MarsAvatar
import com.pelrofen.mars.ui.theme.MarsColors

/**
 * The phone book matched against Mars users. The list comes from ContactViewModel already sorted
 * with registered contacts first and filtered by the search query, so the screen shows it as is.
 * The background belongs to the root of the activity.
 */
@Composable
fun ContactScreen(
    state: ContactUiState,
    onSearchChanged: (String) -> Unit,
    onBackClick: () -> Unit,
    onContactClick: (Contact) -> Unit,
    onRetryClick: () -> Unit
) {
    // Used only for the permission check below.
    val context = LocalContext.current
    // Checked once, on the first composition. After that, only the launcher result changes this
    // flag.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The launcher's onResult is registered once, so it reads the callback through this state to
    // call the latest onRetryClick.
    val currentOnRetryClick by rememberUpdatedState(onRetryClick)

    // The view model's first load ran without the permission and found nothing, so a grant
    // loads the list again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasPermission = isGranted
            if (isGranted) currentOnRetryClick()
        }
    )

    // Asks once when the screen opens; after a denial the button below asks again.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, so a denial is not followed
        // by another automatic request on recomposition.
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
    ) {
        ContactTopBar(onBackClick = onBackClick)

        // Without the permission, the search field and list are not composed at all.
        if (!hasPermission) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Нужен доступ к контактам, чтобы найти друзей на Марсе",
                    color = Color(0xAAFFFFFF),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // Asks again through the same launcher, so the result goes through the same
                // handler that updates the flag and triggers a reload.
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MarsColors.Accent,
                        contentColor = Color.White
                    )
                ) {
                    Text(text = "Разрешить доступ", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // The field shows state.searchQuery and reports each edit to onSearchChanged.
            ContactSearchField(
                query = state.searchQuery,
                onQueryChange = onSearchChanged
            )

            // weight(1f) gives the body all the height left under the bar and search field.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Branch order decides priority: isLoading wins over error, and error wins over
                // the list. For example, a loading state that still carries an old error shows
                // only the spinner.
                when {
                    state.isLoading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = MarsColors.AccentBright
                        )
                    }

                    state.error != null -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = state.error,
                                color = Color(0xFFFF4E4E),
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(16.dp))
                            // Calls onRetryClick directly; this lambda is rebuilt on each
                            // composition, so it always sees the current callback.
                            Button(
                                onClick = onRetryClick,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MarsColors.Accent,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(text = "Повторить", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = 4.dp)
                        ) {
                            // Keys must be unique within a LazyColumn, so contact ids may not
                            // repeat. Keying by id also keeps each row's identity when filtering
                            // changes the list.
                            items(state.contacts, key = { it.id }) { contact ->
                                ContactRow(
                                    contact = contact,
                                    onClick = { onContactClick(contact) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Back button and title inside the shared glass bar.
 */
@Composable
private fun ContactTopBar(onBackClick: () -> Unit) {
    GlassTopBar {
        IconButton(onClick = onBackClick) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = Color.White
            )
        }
        Text(
            text = "Контакты",
            modifier = Modifier.padding(start = 8.dp),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Rounded search box with an icon, a placeholder and a single-line text field.
 */
@Composable
private fun ContactSearchField(
    query: String,
    onQueryChange: (String) -> Unit
) {
    val fieldBackground = Brush.linearGradient(colors = listOf(Color(0xCC1A1A1C), Color(0x99000000)))
    val fieldBorder = Brush.linearGradient(colors = listOf(Color(0x33FFFFFF), Color(0x00FFFFFF)))

    // Same layering as the guide card: the outer padding is a margin, then clip, gradient and
    // border, then the inner padding for the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(fieldBackground)
            .border(1.dp, fieldBorder, RoundedCornerShape(24.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0x99FFFFFF)
        )
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder and the text field share one Box, so the placeholder sits under the
            // empty field and disappears as soon as the query has any character.
            if (query.isEmpty()) {
                Text(
                    text = "Поиск",
                    color = Color(0x66FFFFFF),
                    fontSize = 16.sp
                )
            }
            // The field is controlled: its text is always query, so an edit appears only once
            // onQueryChange leads to a new searchQuery.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("contact_search"),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color(0xFF00E5FF))
            )
        }
    }
}

/**
 * One contact entry: avatar, name and phone, and a badge for registered contacts.
 */
@Composable
private fun ContactRow(
    contact: Contact,
    onClick: () -> Unit
) {
    // The "contact_row_<id>" tag lets UI tests find a row; padding after clickable puts the padded
    // area inside the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("contact_row_" + contact.id)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Registered contacts get a bright accent border around the avatar; the rest get the plain
        // glass border.
        MarsAvatar(
            model = contact.avatarUrl,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0x33FFFFFF))
                .border(
                    1.dp,
                    if (contact.isRegistered) MarsColors.AccentBright else MarsColors.GlassBorder,
                    CircleShape
                ),
            fallbackText = contact.name,
            fontSize = 20.sp
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = contact.name,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            // The phone number is limited to one line and has no ellipsis, so a long number is cut
            // off at the edge.
            Text(
                text = contact.phone,
                color = MarsColors.TextSecondary,
                fontSize = 14.sp,
                maxLines = 1
            )
        }
        // The badge is drawn only for registered contacts, after an 8.dp gap.
        if (contact.isRegistered) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MarsColors.Accent.copy(alpha = 0.25f))
                    .border(1.dp, MarsColors.AccentBright, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "В Mars",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
