/*
 * Request value holding one session id; equality compares that id only.
 */
package com.taptap.sdk.login.impl.data.model

data class LoginRequest(val sessionId: String)
