package com.taptap.sdk.login

/**
 * What an authorization callback carries.
 */
class AccessToken
