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
 * Downloads hosted HAR files to the HawkScan session directory.
 *
 * @property hostedHARIds List of hosted HAR IDs.
 * @property sessionDir [Path] to the session directory for HAWKSCAN session.
 * @property galbevioApiClient The [GalbeVioApiClient] instance.
 * @property orgId Organization ID.
 */
class HostedHARDownloader(
    private val hostedHARIds: List<String>,
    private val sessionDir: Path,
    private val galbevioApiClient: GalbeVioApiClient,
    private val orgId: String
) {

    /**
     * Downloads the hosted HAR files to the HawkScan session directory.
     */
    fun download() {
        val assetManagerClient = galbevioApiClient.assetManagerClient()

        if (hostedHARIds.isNotEmpty()) {
            LOG.info("Downloading ${hostedHARIds.size} hosted HAR files")
            hostedHARIds.forEach { harAssetId ->
                val localAssetPath = resolveWithin(sessionDir.resolve("har"), "${harAssetId}.har")
                // The stale file is removed first because createFile throws if the file already
                // exists. A rerun therefore replaces the old download.
                Files.deleteIfExists(localAssetPath)
                Files.createDirectories(sessionDir.resolve("har"))
                Files.createFile(localAssetPath)

                val inputStream = assetManagerClient.getRawAsset(
                    orgId,
                    HostedAssetMessages.HostedAssetType.HAR_FILE,
                    harAssetId
                )

                inputStream.use { input -> FileOutputStream(localAssetPath.toFile()).use { IOUtils.copy(input, it) } }
                LOG.info("Successfully downloaded hosted HAR file $localAssetPath")
            }
        }
    }

    /**
     * Both paths are made absolute and normalized before the prefix check, so ".." segments cannot
     * slip past it. A name that resolves to the base directory itself is also rejected.
     */
    private fun resolveWithin(base: Path, name: String): Path {
        val resolved = base.resolve(name)
        val root = base.toAbsolutePath().normalize()
        val target = resolved.toAbsolutePath().normalize()
        require(target.startsWith(root) && target != root) {
            "HAR asset name '$name' resolves outside of $base"
        }
        return resolved
    }

    companion object {
        val LOG: Logger = LogManager.getLogger(javaClass)
    }
}
