package com.galbevio.hste.extension.talon.config

import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.client.AssetManagerClient
import com.galbevio.hste.extension.talon.client.BasicHttpClient
import com.galbevio.hste.extension.talon.hawkscan.api.InvalidYamlFileException
import com.galbevio.hste.extension.talon.hawkscan.api.ScannerConfigException
import com.galbevio.nest.HostedAssetMessages
import java.io.File
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.apache.commons.io.IOUtils
import org.apache.commons.text.StringSubstitutor
import org.apache.commons.text.lookup.StringLookupFactory
import org.apache.commons.text.matcher.StringMatcherFactory
import org.apache.logging.log4j.LogManager
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException

/**
 * Static helpers that locate, read, interpolate and parse HawkScan config text from local, remote,
 * hosted or global sources.
 */
class ConfigUtils {
    companion object {
        private val LOG = LogManager.getLogger(this::class.java)


        fun isRemoteUriString(uriString: String): Boolean {
            LOG.debug("Checking for remote on config ${uriString}")
            val uri = getFileUri(uriString)
            return isRemoteUri(uri)
        }

        /**
         * UNKNOWN schemes count as not remote, so callers treat them like local paths.
         */
        fun isRemoteUri(uri: URI): Boolean {
            return when(uri.fileLocation()) {
                FileLocation.REMOTE -> true
                FileLocation.HOSTED -> true
                FileLocation.GLOBAL -> true
                FileLocation.LOCAL -> false
                else -> false
            }
        }
        /** Attempt to read as URI, if that fails, assume file name.  */
        fun getFileUri(uriString: String): URI {
            // A string that is not a valid URI, such as a path with spaces, falls back to a file
            // URI. A plain relative path parses as a URI with no scheme.
            try {
                LOG.debug("Attempting to parse config ${uriString} as URI.")
                return URI(uriString)
            } catch (ex: Exception) {
                LOG.debug("Attempting to parse config ${uriString} as file.")
                return File(uriString).toURI()
            }
        }

        /** Return true if config exists as local file, otherwise false  */
        fun doesLocalFileExist(uri: URI, isRemoteUri: Boolean): Boolean {
            return if (isRemoteUri) {
                false
            } else {
                 // Uses the path component so that scheme-less relative URIs still resolve against
                 // the working directory.
                 File(uri.path).exists()
            }
        }

        fun getConfigFileText(
            uri: URI,
            httpClient: BasicHttpClient = Utils.createHttpClient(),
            assetManagerClient: AssetManagerClient? = null
        ): String {
            return when (uri.fileLocation()) {
                FileLocation.REMOTE -> {
                    getRemoteText(uri, httpClient)
                }

                FileLocation.HOSTED -> {
                    getHostedText(uri, assetManagerClient)
                }

                FileLocation.GLOBAL -> {
                    getGlobalConfigText(uri, assetManagerClient)
                }

                FileLocation.LOCAL -> {
                    getFileText(uri)
                }

                else -> {
                    // Only UNKNOWN reaches here, meaning any scheme not listed in fileLocation.
                    throw IllegalArgumentException("Unsupported file location: " + uri.fileLocation())
                }
            }
        }

        enum class FileLocation {
            LOCAL, REMOTE, HOSTED, GLOBAL, UNKNOWN
        }

        fun URI.fileLocation(): FileLocation {
            return when {
                // A bare path like "galbevio.yml" has no scheme and is read from disk.
                this.scheme == null -> FileLocation.LOCAL
                this.scheme == "file" -> FileLocation.LOCAL
                this.scheme == "http" -> FileLocation.REMOTE
                this.scheme == "https" -> FileLocation.REMOTE
                this.scheme == "hawk" -> FileLocation.HOSTED
                this.scheme == "hawks" -> FileLocation.HOSTED
                this.scheme == "global-config" -> FileLocation.GLOBAL
                else -> FileLocation.UNKNOWN
            }
        }

        /** Replaces environment variables with substitution form ${var} to their actual values as found in envMap.  */
        fun replaceEnvVars(
            confText: String,
            envMap: Map<String, String>,
            enableUndefinedVariableException: Boolean = false
        ): String {
            val lookup = StringLookupFactory.INSTANCE.mapStringLookup(envMap)
            // The ':' delimiter allows defaults, so "${HOST:localhost}" becomes "localhost" when
            // HOST is absent. "$${X}" is kept as the literal "${X}".
            val sub = StringSubstitutor(
                lookup,
                StringSubstitutor.DEFAULT_PREFIX,
                StringSubstitutor.DEFAULT_SUFFIX,
                '$',
                StringMatcherFactory.INSTANCE.stringMatcher(":")
            )
            // When this is false, an undefined variable with no default is left as written.
            sub.setEnableUndefinedVariableException(enableUndefinedVariableException)


            return sub.replace(confText)
        }

        /**
         * Returns the yaml text as a type-variable map of attributes. Does not cast to data class.
         */
        fun loadYamlAsMap(
            yaml: Yaml,
            confText: String,
            uri: URI
        ): MutableMap<String, Any> {

            // Empty text loads as null and a scalar document fails the cast. Both, like syntax
            // errors, surface as InvalidYamlFileException.
            val conf: MutableMap<String, Any> = try {
                yaml.load(confText)
            } catch (e: Exception) {
                when (e) {
                    is YAMLException,
                    is ClassCastException,
                    is java.lang.NullPointerException,
                    -> throw InvalidYamlFileException("Invalid Yaml File: $uri", File(uri.path), e)

                    else -> throw e
                }
            }
            return conf
        }


        fun getFileText(uri: URI): String {
            val configFile = File(uri.path)
            // Decoded as UTF-8.
            return configFile.readText()
        }

        fun getRemoteText(uri: URI, httpClient: BasicHttpClient): String {
            val strUri = uri.toString()
            // Stops the client after this one request, failed or not, so the client passed in
            // cannot be reused afterwards.
            try {
                return httpClient.getStringBody(strUri)
            } finally {
                httpClient.httpClient.stop()
            }
        }

        fun getHostedText(uri: URI, assetManagerClient: AssetManagerClient?): String {
            // Hosted URIs need a client. Without one they fail with ScannerConfigException. The
            // asset is decoded with the platform charset.
            return assetManagerClient?.let { client ->
                client.resolveOrgAssetName(uri)
                    .let { (organizationId, assetName) ->
                        IOUtils.toString(
                            client.getRawAsset(
                                organizationId,
                                HostedAssetMessages.HostedAssetType.HAWKSCAN_CONFIGURATION,
                                assetName),
                                Charset.defaultCharset()
                            )
                    }
            } ?: throw ScannerConfigException("Invalid hosted asset URI: $uri")
        }

        fun getGlobalConfigText(uri: URI, assetManagerClient: AssetManagerClient?): String {
            val configName = uri.host ?: throw ScannerConfigException("Invalid global config URI: $uri")
            return assetManagerClient?.let { client ->
                runBlocking {
                    client.downloadGlobalConfigurationAsync(configName)
                }
            } ?: throw ScannerConfigException("AssetManagerClient required for global config: $uri")
        }

        // Matches environment variable placeholders in configuration text.
        fun missingEnvVarRegex(): Regex {
            val escape = "\\$"
            val prefix = "\\{"
            val suffix = "\\}"
            // Example: "${DB_HOST:localhost}" captures "DB_HOST". A default cannot contain '}'.
            val match = "(\\w+)(?::[^}]*)?"        // variable name, optionally followed by ':' and a default value
            return Regex(escape + prefix + match + suffix)
        }

        /**
         * Looks for placeholders that resolve to environment variable values.
         * Supports env var placeholders of form ${ENV_VAR} and ${ENV_VAR:default_value}.
         * Returns list of variables without their braces and default values.
         */
        fun extractInterpolationVariables(confText: String): List<String> {
            val envVarRegex = missingEnvVarRegex()
            val matches = envVarRegex.findAll(confText)
            return matches
                .map{
                    // Group 1 is the bare name. Duplicates are kept in text order.
                    it.groupValues[1]
                }
                .toList()
        }


        /**
         * Compares env map with system env vars and any env vars that are not
         * in the map or system env vars are included in return list.
         * This list should correspond to the list returned by extractInterpolationVariables.
         */
        fun findUnresolvedEnvVars(varNames: List<String>, envMap: Map<String,String> = mapOf()): List<String> {
            // A name is missing only if it is absent from both sources. A name that had a default
            // in the text is still reported when unset.
            return varNames.filter { varName ->
                System.getenv(varName) == null && !envMap.containsKey(varName)
            }
        }
    }
}
