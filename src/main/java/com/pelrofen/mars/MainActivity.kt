/*
 * Hosts the whole Compose UI in one activity: it feeds the launching intent and every new intent
 * into a replaying SharedFlow, reads AuthViewModel's state, and uses it to show either a
 * full-screen loading surface or a shared background with a transparent NavHost on top. The
 * NavHost has five routes (auth, chats, contacts, settings, chat), and each screen gets its
 * callbacks from here. Theme choices are read from and written to the "mars_cache"
 * SharedPreferences. A lifecycle observer keeps MarsAppState.isAppInForeground in step with the
 * activity. Several effects hand State holders, the NavController and the activity to helper
 * functions, so those helpers read current values whenever they run and restart when the effect
 * keys change.
 */
package com.pelrofen.mars

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.model.Contact
import com.pelrofen.mars.service.MarsConnectionService
import com.pelrofen.mars.ui.auth.AuthScreen
import com.pelrofen.mars.ui.auth.AuthViewModel
import com.pelrofen.mars.ui.chat.ChatScreen
import com.pelrofen.mars.ui.chat.ChatViewModel
import com.pelrofen.mars.ui.chatlist.ChatListScreen
import com.pelrofen.mars.ui.chatlist.ChatListViewModel
import com.pelrofen.mars.ui.components.Mars2DBackground
import com.pelrofen.mars.ui.components.MarsVideoBackground
import com.pelrofen.mars.ui.components.VideoScene
import com.pelrofen.mars.ui.contacts.ContactScreen
import com.pelrofen.mars.ui.contacts.ContactViewModel
import com.pelrofen.mars.ui.settings.SettingsScreen
import com.pelrofen.mars.ui.theme.MarsTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Входящие интенты; replay = 1 сохраняет последний для поздних подписчиков
    private val _intentFlow = MutableSharedFlow<Intent>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The write side stays private, so only the emissions from onCreate and onNewIntent reach
     * collectors. With DROP_OLDEST an emitter is never suspended and tryEmit always succeeds. When
     * collectors fall behind, the oldest buffered intents are discarded and the most recent one
     * stays in the replay slot.
     */
    val intentFlow: SharedFlow<Intent> = _intentFlow.asSharedFlow()

    /**
     * setIntent is not called here, so the activity's intent property keeps returning the
     * launching intent, and a newer intent is available only through intentFlow.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        _intentFlow.tryEmit(newIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Emit initial intent before setContent
        if (savedInstanceState == null) {
            // Runs only on first creation. After a recreation, for example on rotation,
            // savedInstanceState is non-null and the launching intent is not pushed again.
            // Emitting before setContent means the replay slot already holds the intent when the
            // first collector subscribes.
            intent?.let { initIntent ->
                _intentFlow.tryEmit(initIntent)
            }
        }

        // Отрисовка под системными панелями
        enableEdgeToEdge()
        // On API 29 and later the system would otherwise draw a contrast scrim behind a
        // transparent navigation bar, and turning it off lets the background show through. The
        // property does not exist on older versions, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        
        setContent {
            MarsTheme {
                val navController: NavHostController = rememberNavController()
                // Called outside the NavHost, viewModel() uses the activity as its owner. The auth
                // screen, the settings screen and every effect below therefore share this one
                // AuthViewModel across all destinations.
                val authViewModel: AuthViewModel = viewModel()
                // The State object, not its value, is passed to the helper functions below. Each
                // of them therefore reads the auth state that is current when it looks, not the
                // value captured when its effect started.
                val authStateHolder = authViewModel.uiState.collectAsState()
                val authState by authStateHolder
                val context = LocalContext.current
                val lifecycleOwner = LocalLifecycleOwner.current

                // Хранилище настроек темы (SharedPreferences)
                val sharedPrefs = remember { context.getSharedPreferences("mars_cache", Context.MODE_PRIVATE) }
                // Read once per activity instance through remember. Later changes go through the
                // settings callbacks, which update this state and the preference together. A
                // missing key yields false, which selects the 2D background.
                var is3DTheme by remember { mutableStateOf(sharedPrefs.getBoolean("is_3d_theme", false)) }
                var current2DStyle by remember { 
                    mutableStateOf(
                        try {
                            // valueOf throws IllegalArgumentException for any stored name that
                            // matches no constant, and the catch turns that case, like a missing
                            // key, into COSMIC. The elvis branch only covers the nullable platform
                            // type that getString returns.
                            com.pelrofen.mars.ui.components.Mars2DStyle.valueOf(
                                sharedPrefs.getString("2d_style", com.pelrofen.mars.ui.components.Mars2DStyle.COSMIC.name) 
                                ?: com.pelrofen.mars.ui.components.Mars2DStyle.COSMIC.name
                            )
                        } catch (e: Exception) {
                            com.pelrofen.mars.ui.components.Mars2DStyle.COSMIC
                        }
                    ) 
                }

                // Отслеживаем жизненный цикл приложения для управления foreground-состоянием.
                DisposableEffect(lifecycleOwner) {
                    // Each START or RESUME marks the app as foreground, and each PAUSE or STOP
                    // marks it as background. One trip to the background therefore runs
                    // setBackgroundPresence twice (PAUSE, then STOP), and a return runs
                    // setForegroundPresence twice (START, then RESUME).
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START,
                            Lifecycle.Event.ON_RESUME -> {
                                MarsAppState.isAppInForeground = true
                                // Every event starts a new coroutine in a fresh IO scope that is
                                // tied to neither the composition nor the activity. onDispose does
                                // not cancel presence calls already in flight, and the two calls
                                // from one transition run concurrently.
                                CoroutineScope(Dispatchers.IO).launch { setForegroundPresence() }
                            }
                            Lifecycle.Event.ON_PAUSE,
                            Lifecycle.Event.ON_STOP -> {
                                MarsAppState.isAppInForeground = false
                                CoroutineScope(Dispatchers.IO).launch { setBackgroundPresence() }
                            }
                            else -> {}
                        }
                    }
                    // Adding an observer replays the events up to the lifecycle's current state.
                    // If the activity is already resumed, the observer at once receives ON_CREATE,
                    // ON_START and ON_RESUME, so the foreground flag is set without waiting for
                    // the next transition.
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                // Редирект по состоянию авторизации
                val isAuthorized = authState.isAuthorized
                val isInitializing = authState.isInitializing
                // Whenever isAuthorized or isInitializing changes, the running
                // collectSharedIntents call is cancelled and a new one starts. It gets the same
                // activity, state holder and NavController, and the activity is what exposes
                // intentFlow.
                LaunchedEffect(isAuthorized, isInitializing) {
                    collectSharedIntents(this@MainActivity, authStateHolder, navController)
                }

                // Запрос разрешения при старте
                val permissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission()
                ) { }

                // Keyed on Unit, this starts once when setContent first composes and is cancelled
                // only when that composition leaves. The launcher's result callback is empty, so a
                // grant or denial is not handled here.
                LaunchedEffect(Unit) {
                    listenForSmsCodes(permissionLauncher, authViewModel)
                }

                // Восстановление сессии при авторизации
                LaunchedEffect(isAuthorized) {
                    // Keyed on isAuthorized, this runs on the first composition and again each
                    // time that flag flips, in either direction. Each run gets the prefs, the
                    // context and the live auth state.
                    syncFcmTokenOnStart(sharedPrefs, context, authStateHolder)
                }

                // Текущий маршрут и его аргументы
                val backStackEntryState = navController.currentBackStackEntryAsState()
                val backStackEntry by backStackEntryState
                // The route is the registered pattern, not the filled-in path. Every chat gives
                // "chat/{rcvrId}/{name}?avatarUrl={avUrl}&highlightId={highlightId}", so only
                // currentArgs tell two chats apart. Both values are null while the back stack is
                // empty, for example during initialization when NavHost is not composed.
                val currentRoute = backStackEntry?.destination?.route
                val currentArgs = backStackEntry?.arguments

                // Keying on the arguments as well as the route reruns updateCurrentChatId when moving
                // between two chats. Both chats share the same route pattern and differ only in
                // their arguments.
                LaunchedEffect(currentRoute, currentArgs) {
                    // Passing the State rather than the entry lets updateCurrentChatId read the
                    // back stack entry that is current at the moment it runs.
                    updateCurrentChatId(currentRoute, backStackEntryState)
                }

                // Стартовый экран: чаты, если авторизован и профиль заполнен
                val startDest = remember {
                    // remember has no keys, so this is decided from the auth state at first
                    // composition and never recomputed. For example, isAuthorized true with
                    // isProfileSetupRequired false gives "chats", while isAuthorized false, or
                    // true with setup still required, gives "auth". NavHost uses this as its fixed
                    // start destination.
                    if (isAuthorized && !authState.isProfileSetupRequired) "chats" else "auth"
                }

                // Начальная сцена фона зависит от стартового экрана
                val currentSceneState = remember { 
                    // Like startDest, this initial value is fixed at first composition;
                    // updateVideoScene and the callbacks below change it afterwards.
                    mutableStateOf(if (startDest == "chats") VideoScene.MARS_BASE else VideoScene.EARTH)
                }
                // The MutableState itself is handed to updateVideoScene and transitionToMarsBase,
                // which lets them write the scene. This delegate serves the reads below and the
                // write in the 3D callback.
                var currentScene by currentSceneState

                // Обновляем сцену фона при смене маршрута или статуса авторизации
                LaunchedEffect(isAuthorized, authState.isProfileSetupRequired, currentRoute) {
                    // Restarts whenever the authorized flag, the setup flag or the route pattern
                    // changes. Switching between two chats keeps the same pattern, so that alone
                    // does not restart it.
                    updateVideoScene(navController, currentRoute, authStateHolder, currentSceneState)
                }

                // While this branch is shown, NavHost is not in the composition and the
                // NavController has no graph yet. The effects above that take the NavController
                // still run during this time.
                if (authState.isInitializing) {
                    // Заставка на весь экран на время инициализации
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        appLoadingContent()
                    }
                } else {
                    // ── ЕДИНЫЙ ФОН НА ВЕСЬ ЭКРАН ─────────────────────────────────────────────
                    // Путь: MarsVideoBackground (3D) | Mars2DBackground (2D).
                    // NavHost внутри прозрачного Surface, поэтому фон виден под контентом.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

                        // ФОН: выбираем путь по настройке 3D vs 2D
                        if (is3DTheme) {
                            // The trailing lambda is the callback given to MarsVideoBackground. It
                            // sets the scene to MARS_BASE and then navigates to chats.
                            MarsVideoBackground(
                                scene = currentScene
                            ) {
                                currentScene = VideoScene.MARS_BASE
                                navController.navigate("chats") {
                                    // inclusive = true removes the auth entry as well, so Back
                                    // from chats does not return to the auth screen.
                                    popUpTo("auth") { inclusive = true }
                                }
                            }
                        } else {
                            // 2D режим
                            Mars2DBackground(scene = currentScene, style = current2DStyle)
                            // This is keyed on currentScene, so transitionToMarsBase restarts on each
                            // scene change. It is cancelled when the 3D setting is turned on and
                            // this branch leaves composition.
                            LaunchedEffect(currentScene) {
                                // The call gets both the NavController and the MutableState it is
                                // keyed on, so any write it makes to the scene changes the key and
                                // restarts it.
                                transitionToMarsBase(navController, currentSceneState)
                            }
                        }

                        // Прозрачный Surface поверх фона
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = Color.Transparent
                        ) {
                            // ── НАВИГАЦИЯ ─────────────────────────────────────────────────────
                            
                            NavHost(
                                navController = navController,
                                startDestination = startDest,
                            ) {
                                // The auth entry's content fades out over 800 ms once the user is
                                // authorized and no profile setup is pending. For example,
                                // isAuthorized true with isProfileSetupRequired false makes
                                // visible false.
                                composable("auth") {
                                    // Фон управляется корнем (Box), здесь только контент слоя
                                    androidx.compose.animation.AnimatedVisibility(
                                        visible = !authState.isAuthorized || authState.isProfileSetupRequired,
                                        exit = fadeOut(animationSpec = androidx.compose.animation.core.tween(800))
                                    ) {
                                        // Each callback is a handler object built around the same
                                        // AuthViewModel, except onBackToPhone, which is a bound
                                        // method reference. Because none of them is remembered,
                                        // they are all created anew on each recomposition.
                                        AuthScreen(
                                            state = authState,
                                            onPhoneChanged = PhoneChangedHandler(authViewModel),
                                            onVerifyStarted = RequestAuthCodeHandler(authViewModel),
                                            onOtpChanged = CodeChangedHandler(authViewModel),
                                            onOtpSubmitted = VerifyAuthCodeHandler(authViewModel),
                                            onBackToPhone = authViewModel::backToPhoneInput,
                                            onPasscodeChanged = LoginPhraseChangedHandler(authViewModel),
                                            onPasscodeConfirmed = VerifyAuthPhraseHandler(authViewModel),
                                            onProfileNameChanged = SetupNameChangedHandler(authViewModel),
                                            onProfileSetupConfirmed = SubmitProfileSetupHandler(authViewModel),
                                            onSetupPhraseChanged = SetupPhraseChangedHandler(authViewModel)
                                        )
                                    }
                                }

                                // Inside a NavHost destination, viewModel() is scoped to that back
                                // stack entry, so this ChatListViewModel lives exactly as long as
                                // the chats entry.
                                composable("chats") {
                                    // Фон управляется корнем (Box), здесь только контент слоя
                                    val chatListVM = viewModel<ChatListViewModel>()
                                    val chatState by chatListVM.uiState.collectAsState()
                                    // The chat path is built by hand, and Uri.encode escapes
                                    // characters such as '/', '?' and '&' so that a name cannot
                                    // split a segment or start a query. For example, id "u1", name
                                    // "A/B" and no avatar give
                                    // "chat/u1/A%2FB?avatarUrl=&highlightId=", and both optional
                                    // values end up as empty strings.
                                    ChatListScreen(
                                        state = chatState,
                                        onSettingsClick = { navController.navigate("settings") },
                                        onContactsClick = { navController.navigate("contacts") },
                                        onChatClick = { marsUserId: String, name: String, avatarUrl: String? ->
                                            navController.navigate("chat/${Uri.encode(marsUserId)}/${Uri.encode(name)}?avatarUrl=${Uri.encode(avatarUrl ?: "")}&highlightId=")
                                        },
                                        onDeleteChats = chatListVM::deleteChats,
                                        onRefresh = { chatListVM.forceRefresh() }
                                    )
                                }

                                // On entry the screen slides up from below by its full height ({
                                // it }) while fading in over 400 ms, and when it is popped it
                                // slides back down. Exit and popEnter are not set, so the NavHost
                                // defaults apply when another screen covers contacts or pops back
                                // to it.
                                composable(
                                    "contacts",
                                    enterTransition = {
                                        slideInVertically(animationSpec = androidx.compose.animation.core.tween(400)) { it } +
                                        fadeIn(animationSpec = androidx.compose.animation.core.tween(400))
                                    },
                                    popExitTransition = {
                                        slideOutVertically(animationSpec = androidx.compose.animation.core.tween(400)) { it } +
                                        fadeOut(animationSpec = androidx.compose.animation.core.tween(400))
                                    }
                                ) {
                                    // Фон управляется корнем (Box), здесь только контент слоя
                                    val contactViewModel = viewModel<ContactViewModel>()
                                    val contactState by contactViewModel.uiState.collectAsState()
                                    // A contact opens a chat only when it is registered and has a
                                    // marsUserId. Every other contact only produces the toast.
                                    ContactScreen(
                                        state = contactState,
                                        onSearchChanged = SearchQueryChangedHandler(contactViewModel),
                                        onBackClick = { navController.popBackStack() },
                                        onContactClick = { user: Contact ->
                                            if (user.isRegistered && user.marsUserId != null) {
                                                // Открываем чат с пользователем Mars
                                                navController.navigate(
                                                    "chat/${Uri.encode(user.marsUserId)}/${Uri.encode(user.name)}?avatarUrl=${Uri.encode(user.avatarUrl ?: "")}&highlightId="
                                                ) {
                                                    // popUpTo("chats") without inclusive pops everything
                                                    // above chats, including contacts, before the chat
                                                    // is pushed. Back from that chat therefore lands on
                                                    // the chat list.
                                                    popUpTo("chats")
                                                }
                                            } else {
                                                android.widget.Toast.makeText(context, "Сначала нужно пригласить пользователя на Марс!", android.widget.Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                        onRetryClick = { contactViewModel.loadContactsList(isSilent = true) }
                                    )
                                }

                                // The screen slides in from the right edge over 300 ms. The theme
                                // callbacks update the state first, so the background switches on
                                // the next recomposition, and then persist the value with apply
                                // under the same keys read at startup, so the choice survives a
                                // restart. Logout and account deletion both stop
                                // MarsConnectionService and call MarsWebSocketClient.disconnect()
                                // before the view model call. A null display name shows as
                                // "Марсианин" and a null phone as empty.
                                composable(
                                    "settings",
                                    enterTransition = {
                                        slideInHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it } +
                                        fadeIn(animationSpec = androidx.compose.animation.core.tween(300))
                                    },
                                    popExitTransition = {
                                        slideOutHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it } +
                                        fadeOut(animationSpec = androidx.compose.animation.core.tween(300))
                                    }
                                ) {
                                    // Фон управляется корнем (Box), здесь только контент слоя
                                    SettingsScreen(
                                        currentUserName = authState.currentUserDisplayName ?: "Марсианин",
                                        currentUserPhone = authState.currentUserPhone ?: "",
                                        currentUserAvatarUrl = authState.currentUserAvatarUrl,
                                        currentUserBio = authState.currentUserBio,
                                        currentUserPhoneVisibility = authState.currentUserPhoneVisibility,
                                        currentIs3DTheme = is3DTheme,
                                        onToggle3DTheme = { enabled ->
                                            is3DTheme = enabled
                                            sharedPrefs.edit().putBoolean("is_3d_theme", enabled).apply()
                                        },
                                        current2DStyle = current2DStyle,
                                        onSelect2DStyle = { style ->
                                            current2DStyle = style
                                            sharedPrefs.edit().putString("2d_style", style.name).apply()
                                        },
                                        onUpdateBio = { bio -> authViewModel.updateBio(bio) },
                                        onUpdatePhoneVisibility = { vis -> authViewModel.updatePhoneVisibility(vis) },
                                        onBackClick = { navController.popBackStack() },
                                        onLogoutClick = {
                                            // 1. Останавливаем foreground сервис
                                            val serviceIntent = Intent(context, MarsConnectionService::class.java)
                                            context.stopService(serviceIntent)
                                            
                                            // 2. Рвём WebSocket соединение полностью
                                            MarsWebSocketClient.disconnect()
                                            
                                            // 3. Выходим из аккаунта
                                            authViewModel.signOut()
                                        },
                                        onDeleteAccount = {
                                            // 1. Останавливаем сервис и WebSocket
                                            val serviceIntent = Intent(context, MarsConnectionService::class.java)
                                            context.stopService(serviceIntent)
                                            MarsWebSocketClient.disconnect()

                                            // 2. Удаляем аккаунт через VM
                                            authViewModel.deleteAccount()
                                        },
                                        onAvatarPicked = { bytes -> authViewModel.uploadAvatar(bytes) }
                                    )
                                }

                                composable(
                                    "chat/{rcvrId}/{name}?avatarUrl={avUrl}&highlightId={highlightId}",
                                    arguments = listOf(
                                        navArgument("rcvrId") { type = NavType.StringType },
                                        navArgument("name") { type = NavType.StringType },
                                        navArgument("avUrl") { type = NavType.StringType ; defaultValue = "" },
                                        navArgument("highlightId") { type = NavType.StringType ; defaultValue = "" },
                                    ),
                                    deepLinks = listOf(
                                        navDeepLink { uriPattern = "mars://chat/{rcvrId}/{name}" }
                                    ),
                                    enterTransition = {
                                        slideInHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it } +
                                        fadeIn(animationSpec = androidx.compose.animation.core.tween(300))
                                    },
                                    popExitTransition = {
                                        slideOutHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it } +
                                        fadeOut(animationSpec = androidx.compose.animation.core.tween(300))
                                    }
                                ) { navBackStackEntry ->
                                    val marsId = navBackStackEntry.arguments?.getString("rcvrId") ?: ""
                                    // These fallbacks apply only when the Bundle lacks the key:
                                    // "Собеседник" for the name, and "" for the id, avatar and
                                    // highlight.
                                    val name = navBackStackEntry.arguments?.getString("name") ?: "Собеседник"
                                    val avatarUrl = navBackStackEntry.arguments?.getString("avUrl") ?: ""
                                    val highlightId = navBackStackEntry.arguments?.getString("highlightId") ?: ""

                                    // Scoped to this chat's back stack entry, so two chat entries
                                    // on the stack get separate ChatViewModel instances.
                                    val chatViewModel = viewModel<ChatViewModel>()

                                    // Запускается заново при смене собеседника
                                    LaunchedEffect(marsId) {
                                        // The marsId key restarts initChatIfIdGiven when the same entry
                                        // shows a different recipient, and cancels the previous
                                        // run.
                                        initChatIfIdGiven(marsId, chatViewModel)
                                    }

                                    // takeIf turns blank strings, including the "" defaults, into
                                    // null, so ChatScreen never receives an empty avatar URL or
                                    // highlight id.
                                    ChatScreen(
                                        name = name,
                                        avatarUrl = avatarUrl.takeIf { it.isNotBlank() },
                                        onBackClick = { navController.popBackStack() },
                                        chatViewModel = chatViewModel,
                                        highlightId = highlightId.takeIf { it.isNotBlank() }
                                    )
                                }


                            } // NavHost
                        } // Surface
                    } // Box
                } // else
            } // MarsTheme
        } // setContent
    } // onCreate
}
