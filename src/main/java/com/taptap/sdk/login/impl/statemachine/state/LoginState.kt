/*
 * Models the login flow as a closed set of states that share four properties: session id, request,
 * result code and callback. The two in-progress states hold the caller's callback, typed to an
 * account or an access token. HandlingResponse wraps the previous state and reads its session,
 * request and callback from it, so those values stay available while a response is processed. The
 * result states and LoggedOut have no callback and carry fixed codes.
 */
package com.taptap.sdk.login.impl.statemachine.state

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.impl.data.model.LoginRequest

sealed class LoginState {
    abstract val sessionId: String?
    abstract val request: LoginRequest?
    abstract val code: Int?

    object Idle : LoginState() {
        override val sessionId: String? = null
        override val request: LoginRequest? = null
        override val code: Int? = null
        override val callback: TapTapCallback<*>? = null
    }

    data class LoginInProgress(
        override val request: LoginRequest,
        override val sessionId: String,
        override val callback: TapTapCallback<TapTapAccount>) : LoginState() {
        override val code: Int? = null
    }

    data class AuthInProgress(
        override val request: LoginRequest,
        override val sessionId: String,
        override val callback: TapTapCallback<AccessToken>) : LoginState() {
        override val code: Int? = null
    }

    /**
     * Getters read the wrapped state on every access instead of copying it. isLogin and isAuth
     * inspect only the direct delegate, so a wrapper around another wrapper reports neither.
     */
    data class HandlingResponse(
        val delegate: LoginState
    ) : LoginState() {
        override val sessionId: String?
            get() = delegate.sessionId
        override val request: LoginRequest?
            get() = delegate.request
        override val callback: TapTapCallback<*>?
            get() = delegate.callback
        override val code: Int? = null
    }

    data class Success(
        override val sessionId: String,
        override val request: LoginRequest
    ) : LoginState() {
        override val callback: TapTapCallback<*>? = null
        /**
         * Each result type has its own constant code, and Success, Failed, Cancelled and LoggedOut
         * all differ. Idle, the in-progress states and HandlingResponse report null.
         */
        override val code: Int = 200001
    }

    data class Failed(
        override val sessionId: String?,
        override val request: LoginRequest?,
        val exception: TapTapException
    ) : LoginState() {
        override val callback: TapTapCallback<*>? = null
        override val code: Int = 200002
    }

    data class Cancelled(
        override val sessionId: String?,
        override val request: LoginRequest?
    ) : LoginState() {
        override val callback: TapTapCallback<*>? = null
        override val code: Int = 200003
    }

    object LoggedOut : LoginState() {
        override val sessionId: String? = null
        override val request: LoginRequest? = null
        override val callback: TapTapCallback<*>? = null
        override val code: Int = 200004
    }

    /**
     * Star-projected because subclasses narrow it to different result types; a caller must match
     * the concrete state before it can pass a typed result.
     */
    abstract val callback: TapTapCallback<*>?

    val isIdle: Boolean
        get() = this is Idle

    /**
     * Example: HandlingResponse(LoginInProgress(...)) gives isLogin true and isAuth false, while
     * Idle gives false for both.
     */
    val isLogin: Boolean
        get() = this is LoginInProgress || (this is HandlingResponse && delegate is LoginInProgress)

    val isAuth: Boolean
        get() = this is AuthInProgress || (this is HandlingResponse && delegate is AuthInProgress)
}
