/*
 * Unchecked error for a failed token fetch, such as a refused API key at start.
 */
package com.galbevio.hste.extension.talon.client

class TokenRefreshException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
