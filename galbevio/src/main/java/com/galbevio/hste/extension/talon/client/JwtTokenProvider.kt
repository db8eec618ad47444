/*
 * Reads the current token, then learns each refresh's new token or its failure.
 */
package com.galbevio.hste.extension.talon.client

/**
 * Supplies the platform token when another process holds it, and hears how refreshes went.
 */
interface JwtTokenProvider {
    fun getToken(): String

    fun onTokenRefreshed(token: String)

    fun onRefreshFailed(e: Exception)
}
