package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.hste.extension.talon.hostedHARIds
import com.galbevio.hste.extension.talon.hostedOASIds
import com.galbevio.nest.HawkScanMessages
import java.nio.file.Path
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Utility for resolving hosted assets for HawkScan session.
 */
object HostedAssetResolver {

    private val LOG: Logger = LogManager.getLogger(javaClass)

    /**
     * Resolves hosted assets including OAS, HAR, and Scripts and
     * saves them to the HawkScan session directory to be used in the scan.
     *
     * @param hawkscanConf [HawkScanMessages.HawkscanConf] object
     * @param sessionDir [Path] to the session directory
     * @param apiClient instance of the API client in use by the extension
     */
    fun downloadHostedAssets(
        hawkscanConf: HawkScanMessages.HawkscanConf,
        sessionDir: Path,
        apiClient: GalbeVioApiClient,
        orgId: String,
        appId: String,
    ) {
        // Explicit IDs and usePlatform are read separately, so platform OAS can be fetched even
        // when no hosted IDs are listed.
        val hostedOASIds = hawkscanConf.app.openApiConf.hostedOASIds()
        val usePlatform = hawkscanConf.app.openApiConf.usePlatform

        // Each asset kind is downloaded only when it has something to fetch. An empty config
        // creates no downloader and makes no API calls.
        if (hostedOASIds.isNotEmpty() || usePlatform) {
            LOG.info("Resolving hosted OAS assets (${hostedOASIds.size} explicit, usePlatform=$usePlatform)")
            val hostedOASDownloader = HostedOASDownloader(
                hostedOASIds = hostedOASIds,
                sessionDir = sessionDir,
                galbevioApiClient = apiClient,
                orgId = orgId,
                appId = appId,
                usePlatform = usePlatform,
            )

            hostedOASDownloader.download()
        }

        // Both presence checks must pass before the HAR file is read, so a config without a HAR
        // section yields an empty list.
        val hostedHARIds = if (hawkscanConf.hawk.spider.hasHar() && hawkscanConf.hawk.spider.har.hasFile()) {
            hawkscanConf.hawk.spider.har.file.hostedHARIds()
        } else emptyList()

        if (hostedHARIds.isNotEmpty()) {
            LOG.info("Resolving ${hostedHARIds.size} hosted HAR assets")
            val hostedHARDownloader = HostedHARDownloader(
                hostedHARIds = hostedHARIds,
                sessionDir = sessionDir,
                galbevioApiClient = apiClient,
                orgId = orgId
            )

            hostedHARDownloader.download()
        }

        val hostedScripts = hawkscanConf.hawkAddOn.scriptsList
            .filter { it.path.startsWith("hawk://") }

        if (hostedScripts.isNotEmpty()) {
            LOG.info("Resolving ${hostedScripts.size} hosted script assets")
            val hostedScriptDownloader = HostedScriptDownloader(
                hostedScripts = hostedScripts,
                sessionDir = sessionDir,
                galbevioApiClient = apiClient,
                orgId = orgId
            )

            hostedScriptDownloader.download()
        }
    }
}
