/*
 * Copies hosted HawkScan scripts from the asset manager into the session directory, one file per
 * script under scripts/<type name>/<script name>. The remote asset is chosen by the path text
 * after the last "//", while the local file name comes from the script's name and must stay inside
 * its type directory. A rejected name throws and ends the loop, leaving scripts already written in
 * place.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.nest.HawkScanMessages
import com.galbevio.nest.HostedAssetMessages
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import org.apache.commons.io.IOUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Downloads hosted script files to the HawkScan session directory.
 *
 * @property hostedScripts List of Hosted [HawkScanMessages.Script].
 * @property sessionDir [Path] to the session directory for HAWKSCAN session.
 * @property galbevioApiClient The [GalbeVioApiClient] instance.
 * @property orgId Organization ID.
 */
class HostedScriptDownloader(
    private val hostedScripts: List<HawkScanMessages.Script>,
    private val sessionDir: Path,
    private val galbevioApiClient: GalbeVioApiClient,
    private val orgId: String
) {

    /**
     * Downloads the hosted script files to the HawkScan session directory.
     */
    fun download() {
        if (hostedScripts.isEmpty()) return
        val assetManagerClient = galbevioApiClient.assetManagerClient()
        LOG.info("Downloading ${hostedScripts.size} hosted script files")

        for (script in hostedScripts) {
            val assetName = script.path.substringAfterLast("//")
            val scriptDir = sessionDir.resolve("scripts/${script.type.name}")
            Files.createDirectories(scriptDir)
            // The name is checked before the delete, so a name that escapes scriptDir never
            // removes a file outside it.
            val localAssetPath = resolveWithin(scriptDir, script.name)
            Files.deleteIfExists(localAssetPath)
            Files.createFile(localAssetPath)

            val inputStream = assetManagerClient.getRawAsset(
                orgId,
                HostedAssetMessages.HostedAssetType.HAWKSCAN_SCRIPT,
                assetName
            )

            // Both streams are closed even if the copy fails, which can leave a partial file
            // behind.
            inputStream.use { input -> FileOutputStream(localAssetPath.toFile()).use { IOUtils.copy(input, it) } }
            LOG.info("Successfully downloaded hosted script file $localAssetPath")
        }
    }

    private fun resolveWithin(base: Path, name: String): Path {
        val resolved = base.resolve(name)
        val root = base.toAbsolutePath().normalize()
        val target = resolved.toAbsolutePath().normalize()
        // With name "../x", the target normalizes to scripts/x, which is outside root; an empty
        // name or "." resolves to root itself and is also rejected.
        require(target.startsWith(root) && target != root) {
            "Script name '$name' resolves outside of $base"
        }
        return resolved
    }

    companion object {
        val LOG: Logger = LogManager.getLogger(javaClass)
    }
}
