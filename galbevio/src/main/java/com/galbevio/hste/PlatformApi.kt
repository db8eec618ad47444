/*
 * Blocking wrapper that fetches the user's secrets by name through the platform API client.
 */
package com.galbevio.hste

import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.nest.HawkScanMessages
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking

object PlatformApi {

    /**
     * The signed-in user's secrets of the given names; names the platform lacks are left out.
     */
    fun getSecretsFromManager(names: List<String>, apiClient: GalbeVioApiClient): HawkScanMessages.UserSecretList =
        runBlocking {
            // Duplicates are dropped, and the comma-joined names are sent URL-encoded as a single
            // query value.
            val query = URLEncoder.encode(names.distinct().joinToString(","), Charsets.UTF_8)
            apiClient.get("/api/v1/user/secrets?names=$query", HawkScanMessages.UserSecretList.getDefaultInstance())
        }
}
