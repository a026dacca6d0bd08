package com.taptap.sdk.login

/**
 * What a login callback carries.
 */
class TapTapAccount
