/*
 * Message-only exception; the state manager throws it for refused requests.
 */
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String) : Exception(message)
