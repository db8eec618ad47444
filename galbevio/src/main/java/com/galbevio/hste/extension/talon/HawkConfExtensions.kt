/*
 * Helpers over the scan configuration messages. They normalize the app host into base URLs,
 * collect every secret value in a config and mask those values in strings, and rewrite each secret
 * field through a caller-supplied function. They also assemble the process settings for a custom
 * discovery command. redactionTokens feeds redactString and redactHeaderString. replaceSecrets
 * works on a builder copy and returns a new message; redacted is replaceSecrets with a constant
 * replacement. SecretField tags each value handed to the replacer, so the replacer can decide how
 * to rewrite it.
 */
package com.galbevio.hste.extension.talon

import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.process.ProcessCommandConfiguration
import com.galbevio.hste.logger.LoggerUtils
import com.galbevio.nest.HawkScanMessages
import com.galbevio.nest.HawkScanMessages.AuthTokens
import com.galbevio.nest.HawkScanMessages.GraphQLConf
import com.galbevio.nest.HawkScanMessages.HawkConf
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.HawkScanMessages.NameValParam
import com.galbevio.nest.HawkScanMessages.OpenApiConf
import com.galbevio.nest.TalonMessages.TalonHawkScanConf
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object HawkConfExtensions {

    val LOG: Logger = LogManager.getLogger("HawkConfExtentions")

    /**
     * URI.create throws IllegalArgumentException when host is not a valid URI, so every helper
     * built on hostUri fails the same way on a malformed host.
     */
    fun HawkScanMessages.AppConf.hostUri(): URI = URI.create(host)

    fun HawkScanMessages.AppConf.cleanHost(): String {
        val synthUri = hostUri()
        val port = Utils.portPart(synthUri)
        return "${synthUri.scheme}://${synthUri.host}$port"
    }

    fun cleanHostDefaultPort(appConf: HawkScanMessages.AppConf): String {
        val synthUri = appConf.hostUri()
        val port = Utils.port(synthUri)
        return "${synthUri.scheme}://${synthUri.host}:$port"
    }

    /**
     * The test path is concatenated directly after the cleaned host, so it must begin with "/" to
     * form host plus path; URI.create throws if the joined string is not a valid URI.
     */
    fun authTestPathURI(appConf: HawkScanMessages.AppConf): URI {
        val host = appConf.cleanHost()
        val path = appConf.authentication.testPath.path

        return URI.create("$host$path")
    }

    /**
     * The token list is rebuilt on each call and holds both raw and URL-encoded forms of every
     * secret.
     */
    fun HawkScanMessages.HawkscanConf.redactString(str: String): String {
        return LoggerUtils.redact(str, redactionTokens())
    }

    /**
     * Masks in two passes: first the configured secrets, then the values of any configured
     * redaction headers found in the already-masked text.
     */
    fun HawkScanMessages.HawkscanConf.redactHeaderString(headerString: String): String {
        val str = LoggerUtils.redact(headerString, redactionTokens())
        // The header values are taken from str after the first pass, so a header value that
        // contained a secret is matched in its partly masked form.
        return LoggerUtils.redact(str, redactionHeaderTokens(str))
    }

    /**
     * Returns the values of lines whose header name appears in app.redact.headersList; for
     * example, with "Authorization" listed, the line "  authorization: Bearer abc" yields "Bearer
     * abc". It returns an empty list when no headers are configured.
     */
    fun HawkScanMessages.HawkscanConf.redactionHeaderTokens(str: String): List<String> {
        val redactionHeaders = this.app.redact.headersList.toList()

        return if (redactionHeaders.isEmpty()) {
            listOf()
        } else {
            // Lines are split on the platform line separator, so input must use that separator for
            // each header line to be examined separately.
            str.split(System.lineSeparator())
                .filter { header ->
                    redactionHeaders.any {
                        // Name matching ignores case and surrounding whitespace, and requires the
                        // colon directly after the name, so "Authorization :" does not match.
                        header.trim()
                            .startsWith("$it:", ignoreCase = true)
                    }
                }
                .map {
                    // With limit 2, only the first colon splits, so "X-Key: a:b" yields "a:b".
                    it.split(":", limit = 2)[1].trim()
                }
        }
    }

    /**
     * Replaces secret values within the [HawkscanConf] object, returning a new [HawkscanConf] object with replaced values.
     * Logic to substitute secrets is provided by the given [replacer], which takes [SecretField] to indicate which object the secret value is specific to,
     * and the secret value in question. In cases of object lists where a name is provided, an additional [String] is provided with the name of the object,
     * where the logic in the [replacer] is to determine how to replace the secret value with type and name.
     */
    fun HawkScanMessages.HawkscanConf.replaceSecrets(replacer: (SecretField, String, String?) -> String): HawkScanMessages.HawkscanConf {
        // All reads of the original values come from this, and all writes go to config. Each
        // section rebuilds config.app from the current config.app, so changes made by earlier
        // sections carry into later ones.
        val config = this.toBuilder()

        // Replace the App App ID if present
        if (this.app?.applicationId.isNullOrEmpty().not()) {
            // Top-level scalar secrets are passed with a null name; only list or map entries get a
            // name.
            config.app = config.app.toBuilder()
                .setApplicationId(replacer(SecretField.APP_ID, this.app.applicationId, null))
                .build()
        }

        // App Basic Auth Creds
        if (this.app?.authentication?.hasUsernamePassword() == true) {

            var authentication = config.app.toBuilder().authentication.toBuilder()
            val basicAuth = authentication.usernamePassword.toBuilder()
            basicAuth.setScanUsername(replacer(SecretField.SCAN_USERNAME, basicAuth.scanUsername, null))
            basicAuth.setScanPassword(replacer(SecretField.SCAN_PASSWORD, basicAuth.scanPassword, null))
            authentication.setUsernamePassword(basicAuth)

            // Profiles are cleared before the rebuilt list is added back; without the clear, every
            // profile would appear twice.
            authentication.clearProfiles()
            // profileName is the profile's name in upper case, or its list index when unnamed; a
            // profile "admin" gives "ADMIN", and an unnamed third profile gives "2".
            val profiles = this.app.authentication.profilesList.mapIndexed { index, authProfile ->
                val profileName = if (authProfile.name.isNotEmpty()) authProfile.name.uppercase() else index.toString()
                var authProfileConf = authProfile.toBuilder()

                val basicAuthProfile = authProfile.userNamePassword.toBuilder()
                basicAuthProfile.setUsername(replacer(SecretField.SCAN_USERNAME, basicAuthProfile.username, profileName))
                basicAuthProfile.setPassword(replacer(SecretField.SCAN_PASSWORD, basicAuthProfile.password, profileName))

                authProfileConf.setUserNamePassword(basicAuthProfile.build())
                return@mapIndexed authProfileConf.build()
            }

            authentication.addAllProfiles(profiles)
            config.app = config.app.toBuilder().setAuthentication(authentication).build()
        }

        // App External Auth Creds
        if (this.app?.authentication?.hasExternal() == true) {

            var authentication = config.app.toBuilder().authentication.toBuilder()
            val externalAuth = authentication.external.toBuilder()
            externalAuth.setValue(replacer(SecretField.EXTERNAL_TOKEN, externalAuth.value, null))
            // Each token keeps its original name; only the value is passed through the replacer.
            val externalTokens = externalAuth.valuesList.map {
                // Upper-cases the name and turns every non-alphanumeric character into "_", so
                // "x-api-key" becomes "X_API_KEY".
                val formattedName = it.value.name.uppercase().replace("[^A-Z0-9]".toRegex(), "_")
                val replaced = replacer(SecretField.EXTERNAL_TOKEN, it.value.`val`, formattedName)
                AuthTokens.newBuilder().setValue(NameValParam.newBuilder()
                    .setName(it.value.name)
                    .setVal(replaced)).build()
            }
            // Clearing before adding replaces the token list instead of appending the rewritten
            // tokens to the old ones.
            externalAuth.clearValues()
            externalAuth.addAllValues(externalTokens)

            authentication.external = externalAuth.build()

            authentication.clearProfiles()
            val profiles = this.app.authentication.profilesList.mapIndexed { index, authProfile ->
                val profileName = if (authProfile.name.isNotEmpty()) authProfile.name.uppercase() else index.toString()
                var authProfileConf = authProfile.toBuilder()

                val externalAuthProfile = authProfile.external.toBuilder()
                externalAuthProfile.clearAuthTokens()
                val authTokens = authProfile.external.authTokensList.map {
                    val formattedName = it.value.name.uppercase().replace("[^A-Z0-9]".toRegex(), "_")
                    // Profile tokens are named with the token name then the profile name, so
                    // "x-api-key" in profile "admin" becomes "X_API_KEY_ADMIN".
                    val replaced = replacer(SecretField.EXTERNAL_TOKEN, it.value.`val`, "${formattedName}_$profileName")
                    AuthTokens.newBuilder().setValue(NameValParam.newBuilder()
                        .setName(it.value.name)
                        .setVal(replaced)).build()
                }
                externalAuthProfile.addAllAuthTokens(authTokens)
                authProfileConf.setExternal(externalAuthProfile.build())
                authProfileConf.build()
            }

            authentication.addAllProfiles(profiles)
            config.app = config.app.toBuilder().setAuthentication(authentication).build()
        }

        if (this.app?.authentication?.hasScript() == true) {

            var authentication = config.app.toBuilder().authentication.toBuilder()
            val script = authentication.script.toBuilder()

            // Script credentials are named by their map key in upper case, so key "pass" gives
            // "PASS", or "PASS_ADMIN" inside profile "admin".
            val credentials: Map<String, String> = script.credentialsMap.mapValues { (key, value) ->
                replacer(SecretField.SCRIPT_CREDENTIAL, value, key.uppercase())
            }
            script.clearCredentials()
            script.putAllCredentials(credentials)

            authentication.script = script.build()


            authentication.clearProfiles()
            val profiles = this.app.authentication.profilesList.mapIndexed { index, authProfile ->
                val profileName = if (authProfile.name.isNotEmpty()) authProfile.name.uppercase() else index.toString()
                var authProfileConf = authProfile.toBuilder()

                var authScriptProfile = authProfile.authScript.toBuilder()
                authScriptProfile.clearCredentials()
                authScriptProfile.putAllCredentials(authProfile.authScript.credentialsMap.mapValues { (key, value) ->
                    replacer(SecretField.SCRIPT_CREDENTIAL, value, "${key.uppercase()}_${profileName}")
                })
                authProfileConf.setAuthScript(authScriptProfile.build())
                authProfileConf.build()
            }

            authentication.addAllProfiles(profiles)
            config.app = config.app.toBuilder().setAuthentication(authentication).build()
        }

        // OAuth's four fixed credentials get a null name, and its additional credentials are named
        // by their upper-cased map key.
        if (this.app?.authentication?.hasOauth() == true) {

            var authentication = config.app.toBuilder().authentication.toBuilder()
            val oauth = authentication.oauth.toBuilder()

            val oAuthCreds = oauth.credentials.toBuilder()
            oAuthCreds.setUsername(replacer(SecretField.OAUTH_USERNAME, oAuthCreds.username, null))
            oAuthCreds.setPassword(replacer(SecretField.OAUTH_PASSWORD, oAuthCreds.password, null))
            oAuthCreds.setClientId(replacer(SecretField.OAUTH_CLIENT_ID, oAuthCreds.clientId, null))
            oAuthCreds.setClientSecret(replacer(SecretField.OAUTH_CLIENT_SECRET, oAuthCreds.clientSecret, null))

            // The additional-credentials map is rebuilt only when it has entries.
            if (oAuthCreds.additionalCredsMap.isNotEmpty()) {
                val additionCredsReplaced = oAuthCreds.additionalCredsMap.mapValues { (key, value) ->
                    replacer(SecretField.OAUTH_ADDITIONAL_CRED, value, key.uppercase())
                }
                oAuthCreds.clearAdditionalCreds()
                oAuthCreds.putAllAdditionalCreds(additionCredsReplaced)
            }
            oauth.setCredentials(oAuthCreds)

            authentication.oauth = oauth.build()


            authentication.clearProfiles()
            // In this section, profiles have their userNamePassword rewritten with the same field
            // tags and profile names as in the basic-auth section.
            val profiles = this.app.authentication.profilesList.mapIndexed { index, authProfile ->
                val profileName = if (authProfile.name.isNotEmpty()) authProfile.name.uppercase() else index.toString()
                var authProfileConf = authProfile.toBuilder()

                val basicAuthProfile = authProfile.userNamePassword.toBuilder()
                basicAuthProfile.setUsername(replacer(SecretField.SCAN_USERNAME, basicAuthProfile.username, profileName))
                basicAuthProfile.setPassword(replacer(SecretField.SCAN_PASSWORD, basicAuthProfile.password, profileName))

                authProfileConf.setUserNamePassword(basicAuthProfile.build())
                authProfileConf.build()
            }

            authentication.addAllProfiles(profiles)
            config.app = config.app.toBuilder().setAuthentication(authentication).build()
        }

        // Spider Custom Credentials
        if (this.hawk?.spider?.hasCustom() == true) {

            var hawk = config.hawk.toBuilder()
            var customSpider = hawk.spider.custom.toBuilder()

            val spiderCreds: Map<String, String> = customSpider.credentialsMap.mapValues { (key, value) ->
                replacer(SecretField.SPIDER_CREDENTIAL, value, key.uppercase())
            }
            customSpider.clearCredentials()
            customSpider.putAllCredentials(spiderCreds)

            hawk.spider = hawk.spider.toBuilder().setCustom(customSpider).build()
            // setHawk takes the builder directly, so the rebuilt spider is stored without an
            // explicit build.
            config.setHawk(hawk)
        }

        // Outbound Proxy Credentials
        if (this.hawk?.outboundProxy?.hasCredentials() == true) {

            var hawk = config.hawk.toBuilder()
            var proxy = hawk.outboundProxy.credentials.toBuilder()

            proxy.setUsername(replacer(SecretField.PROXY_USERNAME, proxy.username, null))
            proxy.setPassword(replacer(SecretField.PROXY_PASSWORD, proxy.password, null))

            hawk.outboundProxy = hawk.outboundProxy.toBuilder().setCredentials(proxy).build()
            config.setHawk(hawk)
        }

        // Redaction Values Credentials
        if (this.app?.hasRedact() == true) {

            var appBuilder = config.app.toBuilder()
            var redactValues = appBuilder.redact.toBuilder()

            val redactReplaced = redactValues.valuesList.mapIndexed { index, it ->
                replacer(SecretField.REDACT_VALUE, it, index.toString())
            }
            redactValues.clearValues()
            redactValues.addAllValues(redactReplaced)

            appBuilder.redact = redactValues.build()
            config.app = appBuilder.build()
        }

        // Postman API Key Credentials
        if (this.hawk?.spider?.postmanConfig?.apikey?.isNotEmpty() == true) {

            var hawk = config.hawk.toBuilder()
            var postmanConfig = hawk.spider.postmanConfig.toBuilder()

            postmanConfig.setApikey(replacer(SecretField.POSTMAN_API_KEY, postmanConfig.apikey, null))

            hawk.spider = hawk.spider.toBuilder().setPostmanConfig(postmanConfig).build()
            config.setHawk(hawk)
        }

        // External Command Creds
        if (this.app?.authentication?.hasExternalCommand() == true) {

            var authentication = config.app.toBuilder().authentication.toBuilder()
            val externalCommand = authentication.externalCommand.toBuilder()

            // Redaction values are read from the original config, not from config, so the
            // substrings searched for are the values before the redaction section above rewrote
            // them.
            val redactValuesList = this.app?.redact?.valuesList ?: listOf()
            if (redactValuesList.isNotEmpty()) {
                val parametersReplaced = externalCommand.parametersList.map { parameter ->
                    var replaced = parameter
                    // Replacements run in list order on the running string, so a later value is
                    // also searched for in text inserted by an earlier replacement.
                    redactValuesList.forEachIndexed { index, key ->
                        replaced = replaced.replace(key, replacer(SecretField.REDACT_VALUE, key, index.toString()))
                    }
                    replaced
                }
                externalCommand.clearParameters()
                externalCommand.addAllParameters(parametersReplaced)
            }

            authentication.externalCommand = externalCommand.build()
            config.app = config.app.toBuilder().setAuthentication(authentication).build()
        }
        return config.build()
    }

    /**
     * Redacts all secret config values with `[REDACTED]`
     */
    fun HawkscanConf.redacted(): HawkscanConf = replaceSecrets { _, _, _ ->
        "[REDACTED]"
    }

    /**
     * Fetches all secret config values, useful for filtering from HawkScan output.
     */
    fun HawkscanConf.redactionTokens(): List<String> {
        // Map values and list entries are gathered per source, and the fixed scalar fields are
        // added below.
        val scriptPasswords = app?.authentication?.script?.credentialsMap?.values.orEmpty().filterNotNull()
        val spiderCustomPasswords = hawk?.spider?.custom?.credentialsMap?.values.orEmpty().filterNotNull()
        val extAuthTokens = app?.authentication?.external?.valuesList?.map { it.value.`val` }.orEmpty().filterNotNull()
        val redactValues = app?.redact?.valuesList ?: listOf()
        val additionalOauthCreds = app?.authentication?.oauth?.credentials?.additionalCredsMap?.values.orEmpty().filterNotNull()
        // Each profile contributes its basic-auth username and password, every external token
        // value and every script credential value, all collected into one accumulator.
        val authProfilePasswordsTokens = app.authentication.profilesList.fold(mutableListOf<String>()) { acc, profile ->
            val profileCreds = profile.userNamePassword
            val profileBasicPassword = listOfNotNull(profileCreds.username, profileCreds.password)
            acc.addAll(profileBasicPassword)

            val authTokenValues = profile.external.authTokensList.map { it.value.`val` }
            acc.addAll(authTokenValues)

            val scriptCreds = profile.authScript.credentialsMap.values
            acc.addAll(scriptCreds)

            acc
        }


        // Fixed single-value secrets from the app and hawk sections, followed by the collected
        // list and map values.
        val configValues: List<String> = arrayOf(
            // App
            app?.authentication?.usernamePassword?.scanUsername,
            app?.authentication?.usernamePassword?.scanPassword,
            app?.authentication?.external?.value,
            app?.authentication?.oauth?.credentials?.username,
            app?.authentication?.oauth?.credentials?.password,
            app?.authentication?.oauth?.credentials?.clientId,
            app?.authentication?.oauth?.credentials?.clientSecret,
            // Hawk
            hawk?.spider?.postmanConfig?.apikey,
            hawk?.outboundProxy?.credentials?.username,
            hawk?.outboundProxy?.credentials?.password,
        ).filterNotNull() +
                scriptPasswords +
                spiderCustomPasswords +
                redactValues +
                extAuthTokens +
                additionalOauthCreds +
                authProfilePasswordsTokens

        // Empty strings are dropped, so masking never has an empty token to match. Each remaining
        // token appears twice, raw and URL-encoded with the default charset; "a b&c" also gives
        // "a+b%26c", and "abc" appears twice unchanged.
        return configValues
            .filterNot { it.isEmpty() }
            // Get non Encoded and Encoded configValues
            .map { listOf(it, URLEncoder.encode(it, Charset.defaultCharset())) }
            .flatten()
    }

    /**
     * Lower-cases the name and turns underscores into hyphens, so "FOO_BAR" becomes "foo-bar".
     */
    fun HawkConf.Spider.AjaxBrowser.id(): String {
        return name.lowercase().replace("_", "-")
    }

    /**
     * Builds the OpenAPI URL against the app host with its path and query removed.
     */
    fun TalonHawkScanConf.openApiFullUrlPath(): String =
        hawkscanConf.app.openApiConf.openApiFullUrlPath(hawkscanConf.app.cleanHost())

    /**
     * A null or empty path yields an empty string instead of a URL.
     */
    fun OpenApiConf.openApiFullUrlPath(cleanHost: String): String =
        when {
            this.path?.isNotEmpty() ?: false -> Utils.fullUrlPath(cleanHost, this.path)
            else -> ""
        }

    /**
     * An empty schema path yields an empty string, matching openApiFullUrlPath.
     */
    fun GraphQLConf.graphqlFullUrlPath(cleanHost: String): String =
        when {
            this.schemaPath.isNotEmpty() -> Utils.fullUrlPath(
                cleanHost,
                this.schemaPath
            )
            else -> ""
        }

    /**
     * Each implicit variable key becomes a macro through Utils.shMacro, and each macro maps to
     * that variable's value. The macros are then substituted into the command and into the
     * explicit environment and credential maps.
     */
    fun TalonHawkScanConf.customDiscoveryProcessConfiguration(): ProcessCommandConfiguration {
        val customSpider = this.hawkscanConf.hawk.spider.custom
        val implicitEnvironmentVariables = TalonHawkScanConfExtensions.externalCommandImplicitEnvironmentVariables(this)
        val replacementMacros =
            implicitEnvironmentVariables.keys.associate { key -> Utils.shMacro(key) to implicitEnvironmentVariables[key]!! }

        // For each macro, the form with a leading "$" is replaced first and then the bare form, so
        // a "$" before a macro is removed along with it. The "?: """ fallback is never reached,
        // because the keys come from the same map.
        val customCommand = replacementMacros.keys.fold(customSpider.command) { substituted, key ->
            substituted.replace("$$key", replacementMacros[key] ?: "").replace(key, replacementMacros[key] ?: "")
        }

        // Arguments are passed through as configured, with no macro substitution.
        val args = customSpider.argumentsList

        val customDiscoveryExplicitEnvVars =
            TalonHawkScanConfExtensions.interpolateMapValuesReplacements(customSpider.environmentMap, replacementMacros)

        val customDiscoveryExplicitCredVars =
            TalonHawkScanConfExtensions.interpolateMapValuesReplacements(customSpider.credentialsMap, replacementMacros)

        // With map +, later maps win on duplicate keys. Explicit credentials override explicit
        // environment entries, which override the macro entries, which override the implicit
        // variables. The macros themselves are also exported as variables.
        val customDiscoveryEnvVars =
            implicitEnvironmentVariables +
                    replacementMacros +
                    customDiscoveryExplicitEnvVars +
                    customDiscoveryExplicitCredVars

        // An empty working directory falls back to baseDir.
        val currentWorkingDirectory = customSpider.workingDir.let { cwd ->
            if (cwd.isEmpty()) {
                this.baseDir
            } else {
                cwd
            }
        }

        return ProcessCommandConfiguration(
            command = customCommand,
            environment = customDiscoveryEnvVars,
            workingDirectory = currentWorkingDirectory,
            arguments = args,
            excludeParentEnvironment = customSpider.excludeParentEnvironment,
            logOutputToForeground = customSpider.logOutputToForeground
        )
    }

    /**
     * Each constant tags the field a secret came from when replaceSecrets calls its replacer.
     * envVarPrefix is carried for the replacer's use, and some prefixes differ from the constant
     * name; for example, OAUTH_ADDITIONAL_CRED uses "OAUTH" and SCRIPT_CREDENTIAL uses
     * "SCRIPT_CRED".
     */
    enum class SecretField(val envVarPrefix: String) {
        APP_ID("APP_ID"),
        SCAN_USERNAME("SCAN_USERNAME"),
        SCAN_PASSWORD("SCAN_PASSWORD"),
        EXTERNAL_TOKEN("EXTERNAL_TOKEN"),
        OAUTH_USERNAME("OAUTH_USERNAME"),
        OAUTH_PASSWORD("OAUTH_PASSWORD"),
        OAUTH_CLIENT_ID("OAUTH_CLIENT_ID"),
        OAUTH_CLIENT_SECRET("OAUTH_CLIENT_SECRET"),
        OAUTH_ADDITIONAL_CRED("OAUTH"),
        SCRIPT_CREDENTIAL("SCRIPT_CRED"),
        SPIDER_CREDENTIAL("SPIDER_CRED"),
        PROXY_USERNAME("PROXY_USERNAME"),
        PROXY_PASSWORD("PROXY_PASSWORD"),
        REDACT_VALUE("REDACT_VALUE"),
        POSTMAN_API_KEY("POSTMAN_API_KEY"),
    }
}
