/*
 * Holds the single current login state in a StateFlow that starts at Idle, and offers one method
 * per transition. The methods do not check which state they replace. checkNoRequestInProgress is
 * the only guard: it rejects a new start while an in-progress or handling state is current.
 */
package com.taptap.sdk.login.impl.statemachine.state

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.impl.data.model.LoginRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginStateManager {
    private val _stateFlow = MutableStateFlow<LoginState>(LoginState.Idle)
    val stateFlow: StateFlow<LoginState> = _stateFlow.asStateFlow()

    val currentState: LoginState
        get() = _stateFlow.value

    fun transitionToLoginInProgress(newState: LoginState.LoginInProgress) {
        _stateFlow.value = newState
    }

    fun transitionToAuthInProgress(newState: LoginState.AuthInProgress) {
        _stateFlow.value = newState
    }

    /**
     * Wraps whatever is current, so calling it twice nests one wrapper inside another.
     */
    fun transitionToHandlingResponse() {
        _stateFlow.value = LoginState.HandlingResponse(currentState)
    }

    fun transitionToSuccess(request: LoginRequest) {
        // Takes the session id from the request, not from the current state.
        _stateFlow.value = LoginState.Success(request.sessionId, request)
    }

    fun transitionToFailed(request: LoginRequest?, exception: TapTapException) {
        // Reads the session id from the state being replaced, so calling this from Idle or
        // LoggedOut stores null.
        _stateFlow.value = LoginState.Failed(currentState.sessionId, request, exception)
    }

    fun transitionToCancelled(request: LoginRequest?) {
        _stateFlow.value = LoginState.Cancelled(currentState.sessionId, request)
    }

    fun transitionToLoggedOut() {
        _stateFlow.value = LoginState.LoggedOut
    }

    @Throws(TapTapException::class)
    fun checkNoRequestInProgress() {
        val state = currentState
        if (state is LoginState.LoginInProgress ||
            state is LoginState.AuthInProgress ||
            state is LoginState.HandlingResponse
        ) {
            throw TapTapException("Another login request is in progress")
        }
    }
}
