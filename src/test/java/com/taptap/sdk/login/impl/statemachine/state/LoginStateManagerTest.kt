/*
 * Tests LoginStateManager: the order of states on stateFlow, the session id and code each end
 * state gets, which states refuse a new request, and the isIdle, isLogin and isAuth flags. Each
 * test uses a fresh manager. The startLogin and startAuth helpers give their in-progress state
 * "state-session", which differs from the request's "request-session", so the assertions show
 * where a later state took its id from.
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
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LoginStateManagerTest {
    private val request = LoginRequest("request-session")
    private val loginCallback = object : TapTapCallback<TapTapAccount> {}
    private val authCallback = object : TapTapCallback<AccessToken> {}

    private fun LoginStateManager.startLogin() =
        transitionToLoginInProgress(LoginState.LoginInProgress(request, "state-session", loginCallback))

    private fun LoginStateManager.startAuth() =
        transitionToAuthInProgress(LoginState.AuthInProgress(request, "state-session", authCallback))

    /**
     * Runs the steps on the one runBlocking thread and returns every state the collector received.
     * The undispatched launch subscribes at once, so the list starts with the state that was
     * current before the first step. The yield after each step lets the collector take that step's
     * emission before the next step runs.
     */
    private fun emitted(manager: LoginStateManager, vararg steps: () -> Unit): List<LoginState> = runBlocking {
        val seen = mutableListOf<LoginState>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { manager.stateFlow.collect { seen += it } }
        for (step in steps) {
            step()
            yield()
        }
        // runBlocking waits for its children, so the collector is cancelled to let it return the
        // list.
        collector.cancel()
        seen
    }

    @Test
    fun `stateFlow emits each state in order`() {
        val manager = LoginStateManager()
        assertSame(LoginState.Idle, manager.currentState)
        val seen = emitted(manager, { manager.startLogin() }, { manager.transitionToHandlingResponse() },
            { manager.transitionToSuccess(request) })
        assertEquals(listOf(LoginState.Idle::class, LoginState.LoginInProgress::class,
            LoginState.HandlingResponse::class, LoginState.Success::class), seen.map { it::class })
        // Idle has no session id and handling keeps the in-progress id, while success takes the
        // request's id instead.
        assertEquals(listOf(null, "state-session", "state-session", "request-session"), seen.map { it.sessionId })
        assertSame(seen.last(), manager.currentState)
    }

    @Test
    fun `login goes through handling to success`() {
        val manager = LoginStateManager()
        manager.startLogin()
        assertTrue(manager.currentState.isLogin)
        manager.transitionToHandlingResponse()
        val handling = manager.currentState
        // The is check smart-casts handling so that its request and callback can be read.
        assertTrue(handling is LoginState.HandlingResponse && handling.isLogin)
        assertSame(request, handling.request)
        assertSame(loginCallback, handling.callback)
        manager.transitionToSuccess(request)
        assertEquals(LoginState.Success("request-session", request), manager.currentState)
        assertEquals(200001, manager.currentState.code)
        // After success the state's callback is null.
        assertNull(manager.currentState.callback)
    }

    @Test
    fun `authorization is auth and not login, through handling`() {
        val manager = LoginStateManager()
        manager.startAuth()
        assertTrue(manager.currentState.isAuth && !manager.currentState.isLogin)
        manager.transitionToHandlingResponse()
        val handling = manager.currentState
        assertTrue(handling is LoginState.HandlingResponse && handling.isAuth && !handling.isLogin)
    }

    @Test
    fun `failed keeps the replaced state's session id`() {
        val manager = LoginStateManager()
        val exception = TapTapException("denied")
        manager.startLogin()
        manager.transitionToFailed(request, exception)
        // Failure keeps "state-session" from the in-progress state it replaced, not the request's
        // id.
        assertEquals(LoginState.Failed("state-session", request, exception), manager.currentState)
        assertEquals(200002, manager.currentState.code)
    }

    @Test
    fun `cancelled keeps the replaced state's session id`() {
        val manager = LoginStateManager()
        manager.startAuth()
        manager.transitionToCancelled(request)
        assertEquals(LoginState.Cancelled("state-session", request), manager.currentState)
        assertEquals(200003, manager.currentState.code)
    }

    @Test
    fun `logging out twice emits LoggedOut once`() {
        val manager = LoginStateManager()
        val seen = emitted(manager, { manager.transitionToLoggedOut() }, { manager.transitionToLoggedOut() })
        // The second logout sets an equal state, and the test expects no second emission for it.
        assertEquals(listOf(LoginState.Idle, LoginState.LoggedOut), seen)
        val state = manager.currentState
        // LoggedOut carries no session id, request or callback.
        assertEquals(listOf(null, null, null, 200004), listOf(state.sessionId, state.request, state.callback, state.code))
    }

    @Test
    fun `a new request is refused only while one is in progress`() {
        val manager = LoginStateManager()
        // Each step is paired with whether a new request must be refused after it. Only the two
        // in-progress states and HandlingResponse refuse one. The transitions themselves are not
        // gated, so startAuth on top of a running login still goes through.
        val steps = listOf<Pair<() -> Unit, Boolean>>(
            {} to false,
            { manager.startLogin() } to true,
            { manager.startAuth() } to true,
            { manager.transitionToHandlingResponse() } to true,
            { manager.transitionToSuccess(request) } to false,
            { manager.transitionToHandlingResponse() } to true,
            { manager.transitionToFailed(request, TapTapException("denied")) } to false,
            { manager.transitionToCancelled(request) } to false,
            { manager.transitionToLoggedOut() } to false,
        )
        for ((step, refused) in steps) {
            step()
            val state = manager.currentState
            if (refused) {
                // The state serves as the failure message, so a failing row names the state it
                // stopped at. Authorizations get the same login wording.
                val error = assertFailsWith<TapTapException>("$state") { manager.checkNoRequestInProgress() }
                assertEquals("Another login request is in progress", error.message)
            } else {
                manager.checkNoRequestInProgress()
            }
        }
    }

    @Test
    fun `only Idle is idle and a nested HandlingResponse is neither login nor auth`() {
        val manager = LoginStateManager()
        assertTrue(manager.currentState.isIdle)
        manager.startLogin()
        manager.transitionToHandlingResponse()
        // Handling a HandlingResponse again gives a state that is neither login nor auth, yet it
        // keeps the session id.
        manager.transitionToHandlingResponse()
        val nested = manager.currentState
        assertFalse(nested.isIdle || nested.isLogin || nested.isAuth)
        assertEquals("state-session", nested.sessionId)
        manager.transitionToLoggedOut()
        // LoggedOut is not idle even though no request runs.
        assertFalse(manager.currentState.isIdle)
    }
}
