/*
 * Keeps sign-in and profile data for the UI in one AuthUiState flow, seeded at construction from a
 * private SharedPreferences cache and refreshed from the server in the background. Sign-in runs in
 * steps: requestAuthCode leads either to code entry or to phrase entry, based on the server reply,
 * then verifyAuthCode or verifyAuthPhrase stores the JWT in the cache. After that,
 * fetchProfileSilently loads the profile, though on the code path only for an existing user. A new
 * user goes to submitProfileSetup, which reads the stored token, so it needs a successful code
 * check first. Profile edits use the same cached token, and signOut and deleteAccount reset the
 * state to defaults.
 */
package com.pelrofen.mars.ui.auth

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.SetupProfileRequest
import com.pelrofen.mars.data.api.UpdateProfileRequest
import com.pelrofen.mars.data.repository.AuthRepository
import com.pelrofen.mars.data.repository.MarsUserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine it starts runs in viewModelScope, so pending requests are cancelled when the
 * ViewModel is cleared.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AuthRepository()
    /**
     * Used only by uploadAvatar.
     */
    private val userRepository = MarsUserRepository(app)

    // Локальный кэш токена и профиля
    private val prefs = app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)

    /**
     * Every change goes through update, which applies its lambda to the latest value, so writes
     * from IO coroutines and from the main thread do not drop each other's fields.
     */
    private val _uiState = MutableStateFlow(AuthUiState())

    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // Читаем синхронно — мгновенно, без suspend
        val token = prefs.getString("jwt_token", null)
        // A token that is present but blank counts as logged out; the "is_logged_in" flag written
        // at sign-in is not read here, so the token alone decides.
        val wasLoggedIn = !token.isNullOrBlank()

        // isInitializing is cleared at once because the cache read above is synchronous, so the
        // first state collected already says whether the user is signed in.
        _uiState.update { current ->
            current.copy(
                isAuthorized = wasLoggedIn,
                isInitializing = false,
                // Вытаскиваем профиль из кэша при старте
                currentUserDisplayName = prefs.getString("name", null),
                currentUserAvatarUrl = prefs.getString("avatar", null),
                currentUserPhone = prefs.getString("phone", null),
                currentUserBio = prefs.getString("bio", null),
                // Если ключ не найден, оставляем null
                currentUserPhoneVisibility = prefs.getString("phone_visibility", null)
            )
        }

        // Фоновый запрос актуальных данных с сервера без блокировки навигации
        if (wasLoggedIn) {
            viewModelScope.launch {
                // wasLoggedIn being true means token is non-null and non-blank, so the assertion
                // holds.
                fetchProfileSilently(token!!)
            }
        }
    }

    /** Фоновая синхронизация с сервером если новый пользователь - переносит на setup */
    private suspend fun fetchProfileSilently(token: String) = withContext(Dispatchers.IO) {
        // Switches to IO itself, so callers on either dispatcher can await it. A non-2xx response
        // or an exception is only logged and leaves the cache and the state as they were.
        try {
            val response = RetrofitClient.api.getMyProfile("Bearer $token")
            if (response.isSuccessful && response.body() != null) {
                val profile = response.body()!!

                // Обновляем кэш на всякий случай, чтобы данные не устаревали
                prefs.edit()
                    .putString("name", profile.displayName)
                    .putString("avatar", profile.avatarUrl)
                    .putString("phone", profile.phone)
                    .putString("bio", profile.bio)
                    .putString("phone_visibility", profile.phoneVisibility)
                    .putString("my_user_id", profile.id)
                    .apply()

                // isProfileSetupRequired is recomputed from the server. For example, a displayName
                // of "" or null gives true, which sends a user whose token was stored before setup
                // finished back to setup.
                _uiState.update { it.copy(
                    currentUserDisplayName = profile.displayName,
                    currentUserAvatarUrl = profile.avatarUrl,
                    currentUserPhone = profile.phone,
                    currentUserBio = profile.bio,
                    currentUserPhoneVisibility = profile.phoneVisibility,
                    isProfileSetupRequired = profile.displayName.isNullOrBlank()
                ) }
            } else {
                android.util.Log.e("AuthViewModel", "Ошибка авторизации: ${response.code()}")
            }
        } catch (e: Exception) {
            // Если нет сети — ничего страшного, пользователь уже видит данные из кэша
            android.util.Log.e("AuthViewModel", "Ошибка сети: ${e.message}")
        }
    }

    /**
     * Each input handler clears error so a stale message disappears while typing; the phone
     * handler also clears successMessage, because that hint belongs to the previous request.
     */
    fun onPhoneChanged(v: String)= _uiState.update { it.copy(phone = v, error = null, successMessage = null) }
    fun onCodeChanged(v: String)= _uiState.update { it.copy(code = v, error = null) }
    fun onSetupNameChanged(v: String)= _uiState.update { it.copy(setupName = v, error = null) }
    fun onSetupPhraseChanged(v: String)= _uiState.update { it.copy(error = null, setupSecretPhrase = v) }
    fun onLoginPhraseChanged(v: String)= _uiState.update { it.copy(error = null, loginSecretPhrase = v) }

    /** Leaves code or phrase entry for phone entry again. */
    fun backToPhoneInput() = _uiState.update {
        // Both step flags are cleared so the UI returns to phone entry, while phone is kept for
        // editing.
        it.copy(isCodeSent = false, isPhraseRequired = false, code = "", loginSecretPhrase = "", error = null, successMessage = null)
    }

    fun requestAuthCode() {
        val phone = _uiState.value.phone.trim()
        // The trimmed value is checked, so a phone of only spaces is rejected without a network
        // call.
        if (phone.isBlank()) {
            _uiState.update { it.copy(error = "Введите номер телефона") }
            return
        }

        // isLoading is set before the coroutine starts, so progress shows at once; every branch
        // below sets it back to false.
        _uiState.update { it.copy(isLoading = true, error = null, successMessage = null) }

        viewModelScope.launch(Dispatchers.IO) {
            repo.requestAuthCode(phone)
                .onSuccess { response ->
                    if (response.requiresPhrase) {
                        _uiState.update { it.copy(isLoading = false, isPhraseRequired = true, successMessage = "Требуется голосовая идентификация") }
                    } else {
                        _uiState.update { it.copy(isLoading = false, isCodeSent = true, successMessage = "Ожидайте звонок, введите последние 4 цифры из входящего номера") }
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.localizedMessage) } }
        }
    }

    fun verifyAuthCode() {
        // phone is read again from the state, so it must still match the number used in
        // requestAuthCode.
        val phone = _uiState.value.phone.trim()
        val code = _uiState.value.code.trim()
        // Only blankness is checked; the code's length and digits are left to the server.
        if (code.isBlank()) {
            _uiState.update { it.copy(error = "Введите код из 4 цифр") }
            return
        }

        _uiState.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch(Dispatchers.IO) {
            repo.verifyAuthCode(phone, code)
                .onSuccess { response ->
                    if (response.token != null) {
                        // Сохраняем токен на диск
                        prefs.edit().putString("jwt_token", response.token).putBoolean("is_logged_in", true).apply()

                        // With isNewUser true, the user is not yet authorized but setup is
                        // required, with the token already stored for submitProfileSetup. With
                        // isNewUser false, the user is authorized and the profile is fetched
                        // below.
                        _uiState.update { it.copy(isLoading = false, isAuthorized = !response.isNewUser, isProfileSetupRequired = response.isNewUser, successMessage = null) }

                        // Догружаем профиль, если это старый пользователь
                        if (!response.isNewUser) {
                            // onSuccess is inline, so this suspend call runs inside the launched
                            // coroutine, after the state update above.
                            fetchProfileSilently(response.token)
                        }
                    } else {
                        // A successful response without a token is treated as a failure, and
                        // nothing is cached.
                        _uiState.update { it.copy(isLoading = false, error = "Ошибка: токен не получен") }
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.localizedMessage) } }
        }
    }

    fun verifyAuthPhrase() {
        val phone = _uiState.value.phone.trim()
        val phrase = _uiState.value.loginSecretPhrase.trim()
        if (phrase.isBlank()) {
            _uiState.update { it.copy(error = "Произнесите свою фразу") }
            return
        }

        _uiState.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch(Dispatchers.IO) {
            repo.verifyAuthPhrase(phone, phrase)
                .onSuccess { response ->
                    if (response.token != null) {
                        prefs.edit().putString("jwt_token", response.token).putBoolean("is_logged_in", true).apply()
                        // Unlike the code path, isNewUser is not checked: a phrase login always
                        // authorizes, and it also leaves phrase mode.
                        _uiState.update { it.copy(isLoading = false, isAuthorized = true, isPhraseRequired = false, successMessage = null) }
                        fetchProfileSilently(response.token)
                    } else {
                        _uiState.update { it.copy(isLoading = false, error = "Токен не получен") }
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.localizedMessage) } }
        }
    }

    fun submitProfileSetup() {
        val name = _uiState.value.setupName.trim()
        val phrase = _uiState.value.setupSecretPhrase.trim()
        // Name is checked before phrase, so only the first missing field is reported.
        if (name.isBlank()) { _uiState.update { it.copy(error = "Введите имя") }; return }
        if (phrase.isBlank()) { _uiState.update { it.copy(error = "Установите акустический ключ") }; return }

        _uiState.update { it.copy(isLoading = true, error = null) }

        // Uses the token stored by verifyAuthCode; with none, no request is sent.
        val token = prefs.getString("jwt_token", null) ?: return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.api.setupProfile("Bearer $token", SetupProfileRequest(name, "", phrase))
                if (response.isSuccessful) {
                    // Only the name is written to the cache here; the profile fetch then stores
                    // the rest, with the user's id.
                    prefs.edit().putString("name", name).apply()
                    // The state changes before the fetch so the UI moves on without waiting;
                    // fetchProfileSilently then overwrites these fields with server values and
                    // recomputes isProfileSetupRequired.
                    _uiState.update { it.copy(isLoading = false, isAuthorized = true, isProfileSetupRequired = false, currentUserDisplayName = name) }
                    fetchProfileSilently(token)
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Ошибка сохранения профиля") }
                }
            } catch (e: Exception) {
                // Only setupProfile failures arrive here, since fetchProfileSilently catches its
                // own.
                _uiState.update { it.copy(isLoading = false, error = "Сбой сети: ${e.message}") }
            }
        }
    }

    /** Загрузка аватара */
    fun uploadAvatar(imageBytes: ByteArray) {
        // No token is read here; a null URL from userRepository is the only failure signal.
        viewModelScope.launch(Dispatchers.IO) {
            val newUrl = userRepository.uploadAvatar(imageBytes)
            if (newUrl != null) {
                // Сохраняем новую ссылку в кэш!
                prefs.edit().putString("avatar", newUrl).apply()
                _uiState.update { it.copy(currentUserAvatarUrl = newUrl, error = null) }
            } else {
                // Покажем ошибку, если вернулся null
                _uiState.update { it.copy(error = "Ошибка при загрузке фото на сервер") }
            }
        }
    }

    fun updateBio(newBio: String) {
        val token = prefs.getString("jwt_token", null) ?: return
        // The cache and the state change only after a successful response; a failed response or an
        // exception leaves both unchanged and sets no error in the state.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.api.updateProfile(
                    "Bearer $token",
                    UpdateProfileRequest(newBio, null)
                )

                if (response.isSuccessful) {
                    prefs.edit().putString("bio", newBio).apply()
                    _uiState.update { it.copy(currentUserBio = newBio) }
                }
            } catch (e: Exception) {
                android.util.Log.e("AuthViewModel", "Bio update failed: ${e.message}")
            }
        }
    }

    fun updatePhoneVisibility(visibility: String) {
        val token = prefs.getString("jwt_token", null) ?: return
        // Follows the same pattern as updateBio, with the other request field filled in.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.api.updateProfile(
                    "Bearer $token",
                    UpdateProfileRequest(null, visibility)
                )
                if (response.isSuccessful) {
                    // Нативное сохранение в кэш
                    prefs.edit().putString("phone_visibility", visibility).apply()
                    _uiState.update { it.copy(currentUserPhoneVisibility = visibility) }
                }
            } catch (e: Exception) {
                android.util.Log.e("AuthViewModel", "Visibility update failed: ${e.message}")
            }
        }
    }

    fun signOut() {
        repo.signOut(getApplication())
        // The state is replaced with defaults, which drops the profile fields as well;
        // isInitializing stays false so the UI does not return to its startup state.
        _uiState.update { AuthUiState(isInitializing = false) }
    }
    /**
     * Returns the launched Job. On success the state resets as in signOut; on failure the state is
     * kept and only error is set.
     */
    fun deleteAccount() = viewModelScope.launch(Dispatchers.IO) {
        val success = repo.deleteAccount(getApplication())
        if (success) {
            _uiState.update { AuthUiState(isInitializing = false) }
        } else {
            _uiState.update { it.copy(
                error = "Сбой. Проверьте интернет и повторите попытку.") }
        }
    }
}
