package com.galbevio.hste.extension.talon

import com.galbevio.nest.HawkScanMessages

private const val HOSTED_PREFIX = "hawk://"

/**
 * Asset IDs of the hosted OpenAPI spec: a filePath of the form hawk://<id>.
 */
fun HawkScanMessages.OpenApiConf.hostedOASIds(): List<String> =
    listOf(filePath).filter { it.startsWith(HOSTED_PREFIX) }.map { it.substringAfterLast("//") }

/**
 * Asset IDs of the hosted HAR files: the paths of the form hawk://<id>.
 */
fun HawkScanMessages.HarFile.hostedHARIds(): List<String> =
    pathsList.filter { it.startsWith(HOSTED_PREFIX) }.map { it.substringAfterLast("//") }
