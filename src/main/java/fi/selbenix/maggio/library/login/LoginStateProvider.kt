package fi.selbenix.maggio.library.login

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Whether the user is signed in: at first whether [accessToken] is there, then each value of
 * [loginStateFlow]. Listeners hear of changes only.
 */
class LoginStateProvider(
    accessToken: String?,
    loginStateFlow: SharedFlow<Boolean>,
    private val refreshLoginState: suspend () -> Unit,
    private val userNameLookup: () -> String?,
    private val scope: CoroutineScope,
) {
    enum class LoginState { LOGGED_IN, LOGGED_OUT }

    interface Listener {
        fun onUserLoggedInStatusChanged(status: LoginState)
    }

    private val subject = BehaviorSubject.createDefault(if (accessToken != null) LoginState.LOGGED_IN else LoginState.LOGGED_OUT)
    private val listeners = mutableListOf<LoginStateListener>()

    init {
        loginStateFlow
            .onEach { isLoggedIn ->
                val state = if (isLoggedIn) LoginState.LOGGED_IN else LoginState.LOGGED_OUT
                if (state != subject.value) {
                    subject.onNext(state)
                    listeners.toList().forEach { it.onLoginStateChanged(isLoggedIn) }
                }
            }
            .launchIn(scope)
    }

    /**
     * Emits the current state now and on every change.
     */
    val loginState: Observable<LoginState>
        get() = subject

    val isUserLoggedIn: Boolean
        get() = subject.value == LoginState.LOGGED_IN

    val userName: String?
        get() = userNameLookup()

    fun addLoginStateListener(listener: LoginStateListener) {
        listeners += listener
    }

    /**
     * Asks the login's source again; a change arrives through the login state flow.
     */
    fun refresh() {
        scope.launch { refreshLoginState() }
    }
}
