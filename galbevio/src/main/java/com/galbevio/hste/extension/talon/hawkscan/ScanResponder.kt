/*
 * Sends scan results to a gRPC endpoint through the injected ScanResponseGrpcClient, stamping each
 * message with this JVM's process id and retrying failed sends with growing delays. The companion
 * object builds each kind of TalonScanResponse payload: control, error, progress, alerts, URLs,
 * missing parameters and preflight warnings. Callers build a message with one of these helpers and
 * then pass it to sendScanResponse. Send failures are logged and never thrown, so the scan keeps
 * running even when the receiver is unreachable.
 */
package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.hawkscan.api.HawkScanException
import com.galbevio.nest.TalonMessages
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ScanResponder(val scanResponseGrpcClient: ScanResponseGrpcClient) {
    private val LOG: Logger = LogManager.getLogger(ScanResponder::class.java)

    /**
     * Splits the list so no single message carries more than chunkSize URLs. For example, 2500
     * URLs with the default size go out as three sends of 1000, 1000 and 500. An empty list sends
     * nothing, and chunked rejects a chunkSize that is not positive.
     */
    fun sendUrlsChunked(urls: List<String>, chunkSize: Int = 1000) {
        urls.chunked(chunkSize).forEach { batch ->
            sendScanResponse(urlsResponse(batch))
        }
    }

    /**
     * Makes at most three calls. If the first call fails, it waits 1000 ms, and if the second
     * fails, it waits 2000 ms. After the third failure it logs an error and returns. A successful
     * call leaves the loop at once.
     */
    fun sendScanResponse(response: TalonMessages.TalonScanResponse) {
        // A copy is built because protobuf messages are immutable, and any pid the caller set is
        // overwritten.
        val outResponse = response.toBuilder().setPid(currentProcessId).build()
        val maxRetries = 3
        var attempt = 1
        val retryDelayMs = 1000L
        while (true) {
            try {
                scanResponseGrpcClient.scanResponse(outResponse)
                break
            } catch (e: Exception) {
                if (attempt < maxRetries) {
                    LOG.warn("gRPC sendScanResponse failed (attempt $attempt/$maxRetries), retrying in ${retryDelayMs * attempt}ms", e)
                    Thread.sleep(retryDelayMs * attempt)
                } else {
                    LOG.error("gRPC sendScanResponse failed after $maxRetries attempts. Scan will continue.", e)
                }
            }
            // This check stops the loop after the last failed attempt. Without it, attempt would
            // keep growing and the loop would never end.
            if (attempt == maxRetries) break
            attempt++
        }
    }

    companion object {
        /**
         * This is read once, when the class loads, and is shared by every response.
         */
        val currentProcessId: Long = ProcessHandle.current().pid()

        fun controlResponse(ctrl: TalonMessages.ScanControl.ControlType, profileName: String = "", scanId: String = "") =
            TalonMessages.TalonScanResponse.newBuilder().setControl(
                TalonMessages.ScanControl.newBuilder()
                    .setType(ctrl)
                    .setScanId(scanId)
            ).setProfileName(profileName).build()

        /**
         * A null category becomes "unknown". The profile name is set on a copy because
         * Utils.errorResponse takes no profile argument.
         */
        fun errorResponse(hawkScanException: HawkScanException, profileName: String = ""): TalonMessages.TalonScanResponse =
            Utils.errorResponse(
                hawkScanException.category ?: "unknown",
                hawkScanException.label(),
                hawkScanException.message,
                hawkScanException.stackTraceToString(),
                hawkScanException.helpUrls()
            ).toBuilder().setProfileName(profileName).build()

        /**
         * The status defaults to RUNNING, so callers pass it only for other states.
         */
        fun progressResponse(
            type: TalonMessages.ScanProgress.ProgressType,
            progress: Long,
            status: TalonMessages.ScanProgress.Status = TalonMessages.ScanProgress.Status.RUNNING,
            profileName: String = "",
        ) = TalonMessages.TalonScanResponse.newBuilder().setStatus(
            TalonMessages.ScanProgress.newBuilder()
                .setType(type)
                .setProgress(progress)
                .setStatus(status)
        ).setProfileName(profileName).build()

        fun alertsResponse(alertsCompact: TalonMessages.AlertsCompact) =
            TalonMessages.TalonScanResponse.newBuilder().setAlertsCompact(alertsCompact).build()

        fun urlsResponse(urls: List<String>) = TalonMessages.TalonScanResponse.newBuilder().setUrls(
            TalonMessages.SiteUrls.newBuilder().addAllUrls(urls)
        ).build()

        fun missingParamsResponse(missingParams: List<String>) = TalonMessages.TalonScanResponse.newBuilder()
            .setMissingApiParams(
                TalonMessages.MissingApiParams.newBuilder().addAllMissingApiParams(missingParams)
            ).build()

        fun preflightWarningsResponse(
            rateLimitHeaders: Set<String>,
            cdnHeaders: Set<String>,
            javaScriptFiles: List<String>,
            noScriptTagCount: Int,
            pathCount: Int,
            paramCount: Long
        ): TalonMessages.TalonScanResponse = TalonMessages.TalonScanResponse.newBuilder()
            .setPreflightWarnings(
                TalonMessages.PreflightWarnings.newBuilder()
                    .addAllRateLimitHeaders(rateLimitHeaders)
                    .addAllCdnHeaders(cdnHeaders)
                    .addAllJavascriptFiles(javaScriptFiles)
                    .setNoScriptTagCount(noScriptTagCount)
                    .setPathCount(pathCount)
                    .setParamCount(paramCount)
            )
            .build()
    }
}
