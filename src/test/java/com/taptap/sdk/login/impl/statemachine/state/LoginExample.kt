/*
 * Walks one login to success and one authorization to cancellation, then logs out, printing every
 * state a watcher coroutine collects from the manager. A second check during the login shows that
 * a new request is refused. A yield follows each transition so that the watcher, which shares the
 * single runBlocking thread, prints that state before the next one replaces it.
 */
package com.taptap.sdk.login.impl.statemachine.state

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.impl.data.model.LoginRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun main() = runBlocking {
    val manager = LoginStateManager()
    // The undispatched start subscribes before any transition, so Idle is printed first.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        manager.stateFlow.collect { state ->
            println("${state::class.simpleName}: sessionId=${state.sessionId} code=${state.code} " +
                "isLogin=${state.isLogin} isAuth=${state.isAuth}")
        }
    }

    val login = LoginRequest("login-session")
    manager.checkNoRequestInProgress()
    manager.transitionToLoginInProgress(
        LoginState.LoginInProgress(login, login.sessionId, object : TapTapCallback<TapTapAccount> {}))
    yield()
    try {
        manager.checkNoRequestInProgress()
    } catch (e: TapTapException) {
        println("second start refused: ${e.message}")
    }
    manager.transitionToHandlingResponse()
    yield()
    manager.transitionToSuccess(login)
    yield()

    val auth = LoginRequest("auth-session")
    manager.checkNoRequestInProgress()
    manager.transitionToAuthInProgress(
        LoginState.AuthInProgress(auth, auth.sessionId, object : TapTapCallback<AccessToken> {}))
    yield()
    manager.transitionToCancelled(auth)
    yield()

    manager.transitionToLoggedOut()
    yield()
    // runBlocking waits for its child coroutines, so main returns only after the watcher is
    // cancelled.
    watcher.cancel()
}
