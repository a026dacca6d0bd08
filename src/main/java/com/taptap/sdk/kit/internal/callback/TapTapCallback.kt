package com.taptap.sdk.kit.internal.callback

/**
 * Handed in by the caller with a login or an authorization; the states hold and forward it.
 */
interface TapTapCallback<T>
