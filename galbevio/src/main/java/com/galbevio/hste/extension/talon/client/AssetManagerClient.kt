/*
 * Reads hosted assets in two steps: the platform API returns an asset record, then the content at
 * its download URL is fetched. The organization comes from the URI or else from the "org" claim of
 * the token.
 */
package com.galbevio.hste.extension.talon.client

import com.nimbusds.jwt.SignedJWT
import com.galbevio.nest.HostedAssetMessages
import java.io.InputStream
import java.net.URI
import kotlinx.coroutines.runBlocking

/**
 * Hosted assets and global configurations of the platform. The platform answers an asset request
 * with a storage URL, which GalbeVioAWSClient downloads.
 */
class AssetManagerClient(private val apiClient: GalbeVioApiClient, private val awsClient: GalbeVioAWSClient) {

    /**
     * hawk://<org>/<asset> names its organization; hawk://<asset> belongs to the organization of
     * the signed-in key (the "org" claim of the platform token).
     */
    fun resolveOrgAssetName(uri: URI): Pair<String, String> {
        val path = uri.path.orEmpty().trim('/')
        return if (path.isNotEmpty()) Pair(uri.host, path) else Pair(organizationId(), uri.host)
    }

    fun getRawAsset(orgId: String, type: HostedAssetMessages.HostedAssetType, assetName: String): InputStream =
        runBlocking {
            // Blocks the caller until the asset record and then its content have been fetched.
            val asset = apiClient.get(
                "/api/v1/org/$orgId/assets/${type.name}/$assetName",
                HostedAssetMessages.HostedAsset.getDefaultInstance()
            )
            awsClient.download(asset.downloadUrl)
        }

    suspend fun downloadGlobalConfigurationAsync(configName: String): String =
        apiClient.getTyped("/api/v1/org/${organizationId()}/global-configs/$configName", ::getRequestConfig) {
            // A missing body gives empty config text.
            it.bodyText ?: ""
        }

    private fun organizationId(): String {
        // An empty cached token triggers a token fetch before the claim is read.
        val token = apiClient.jwtToken.value.ifEmpty { apiClient.getJwtTokenObj().token }
        return SignedJWT.parse(token).jwtClaimsSet.getStringClaim("org")
            ?: throw IllegalStateException("The platform token names no organization")
    }
}
