/*
 * Fetches each hosted spec through AssetManagerClient and streams it to a file whose path is
 * checked to stay inside the session's openapi folder. Each file is fully written and closed
 * before the next ID is fetched.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.nest.HostedAssetMessages
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import org.apache.commons.io.IOUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Downloads hosted OpenAPI specs to the HawkScan session directory.
 *
 * @property hostedOASIds List of hosted OAS IDs.
 * @property sessionDir [Path] to the session directory for HAWKSCAN session.
 * @property galbevioApiClient The [GalbeVioApiClient] instance.
 * @property orgId Organization ID.
 * @property appId Application ID; with [usePlatform] the application's own spec, hosted under this
 * ID, is downloaded too.
 */
class HostedOASDownloader(
    private val hostedOASIds: List<String>,
    private val sessionDir: Path,
    private val galbevioApiClient: GalbeVioApiClient,
    private val orgId: String,
    private val appId: String,
    private val usePlatform: Boolean
) {

    /**
     * Downloads the hosted specs to openapi/<id>.oas in the session directory.
     */
    fun download() {
        // distinct keeps a single download when the app ID is also listed: [spec-1] plus app-1
        // gives [spec-1, app-1].
        val oasIds = if (usePlatform) (hostedOASIds + appId).distinct() else hostedOASIds
        // With nothing to fetch, no asset client is made and no folder is created.
        if (oasIds.isEmpty()) return
        val assetManagerClient = galbevioApiClient.assetManagerClient()
        LOG.info("Downloading ${oasIds.size} hosted OAS files")

        oasIds.forEach { oasAssetId ->
            val localAssetPath = resolveWithin(sessionDir.resolve("openapi"), "${oasAssetId}.oas")
            // createFile fails on an existing file, so any earlier copy is removed first.
            Files.deleteIfExists(localAssetPath)
            Files.createDirectories(sessionDir.resolve("openapi"))
            Files.createFile(localAssetPath)

            val inputStream = assetManagerClient.getRawAsset(
                orgId,
                HostedAssetMessages.HostedAssetType.OPENAPI_SPEC,
                oasAssetId
            )

            // Both streams are closed by use, even when the copy throws.
            inputStream.use { input -> FileOutputStream(localAssetPath.toFile()).use { IOUtils.copy(input, it) } }
            LOG.info("Successfully downloaded hosted OAS file $localAssetPath")
        }
    }

    private fun resolveWithin(base: Path, name: String): Path {
        // The normalized target must lie strictly below the base, so an ID such as "../x" gives
        // "../x.oas" and throws IllegalArgumentException.
        val resolved = base.resolve(name)
        val root = base.toAbsolutePath().normalize()
        val target = resolved.toAbsolutePath().normalize()
        require(target.startsWith(root) && target != root) {
            "OAS asset name '$name' resolves outside of $base"
        }
        return resolved
    }

    companion object {
        val LOG: Logger = LogManager.getLogger(javaClass)
    }
}
