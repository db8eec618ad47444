package com.galbevio.hste.extension.talon.hawkscan

import com.galbevio.nest.FlockMessages
import java.io.File

/**
 * Downloaded crawl plan data.
 *
 * @property specId The hosted spec ID of the crawl plan.
 * @property tempFile Temporary file containing the crawl plan data.
 * @property stats [FlockMessages.CrawlPlanStats] object containing metadata about the crawl plan.
 */
data class DownloadedCrawlPlan(
    val specId: String,
    val tempFile: File,
    val stats: FlockMessages.CrawlPlanStats
)
