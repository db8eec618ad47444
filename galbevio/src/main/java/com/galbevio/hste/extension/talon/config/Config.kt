/*
 * Loads YAML scan configurations, merges them, fills in variables and validates them, producing
 * HawkscanConf protobuf messages; parse and validation failures become Marker records. On the file
 * path, mergeConfigs lays each listed file over a defaults object built by the withDefaults
 * builders. The two file-parsing entry points then substitute environment and secret-manager
 * variables, check the JSON against a schema generated from the HawkscanConf descriptor, parse it
 * into the message and run the field-level validate checks. parseYamlTextAsValidatedHawkScanConfig
 * runs similar stages on a single text but collects failures as markers instead of throwing.
 * Helpers such as gson, schema and validator are getters that build a new instance on every read,
 * so no parse state carries over between calls.
 */
package com.galbevio.hste.extension.talon.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.github.brymck.gsondeepmerge.GsonDeepMerge
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.LongSerializationPolicy
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.util.JsonFormat
import com.galbevio.hste.PlatformApi
import com.galbevio.hste.extension.talon.client.GalbeVioApiClient
import com.galbevio.hste.extension.talon.hawkscan.api.ConfException
import com.galbevio.hste.extension.talon.hawkscan.api.HawkScanConfigValidationError
import com.galbevio.hste.extension.talon.hawkscan.api.InvalidYamlFileException
import com.galbevio.hste.logger.LoggerUtils
import com.galbevio.nest.AssetValidationMessages.Marker
import com.galbevio.nest.AssetValidationMessages.MarkerSeverity
import com.galbevio.nest.HawkScanMessages
import com.galbevio.nest.HawkScanMessages.AppConf
import com.galbevio.nest.HawkScanMessages.Authentication
import com.galbevio.nest.HawkScanMessages.HawkConf
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.HawkScanMessages.UsernamePasswordCredentials.Type
import com.galbevio.nest.json.Formatter
import com.galbevio.nest.json.NestJsonSchemaCustomizer
import com.galbevio.nest.proto.FieldValidationError
import com.galbevio.nest.proto.NestProtoResolver
import com.galbevio.nest.proto.Validations

import java.io.File
import java.net.URI
import java.util.Properties
import java.util.regex.Pattern

import kotlinx.atomicfu.getAndUpdate

import net.jimblackler.jsonschemafriend.FalseSchemaError
import net.jimblackler.jsonschemafriend.ListValidationException
import net.jimblackler.jsonschemafriend.MissingPathException
import net.jimblackler.jsonschemafriend.MissingPropertyError
import net.jimblackler.jsonschemafriend.Schema
import net.jimblackler.jsonschemafriend.SchemaException
import net.jimblackler.jsonschemafriend.SchemaStore
import net.jimblackler.jsonschemafriend.ValidationError
import net.jimblackler.jsonschemafriend.ValidationException
import net.jimblackler.jsonschemafriend.Validator

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.yaml.snakeyaml.Yaml

/**
 * Stateless holder for the configuration pipeline; the only shared mutable state it touches is
 * LoggerUtils.redactTokens, updated during secret resolution.
 */
object Config {
    val logger: Logger = LogManager.getLogger(Config::class.java)

    /**
     * Fully qualified Java class name of HawkscanConf, used both as the root for generating the
     * JSON schema and as the root for resolving dotted field chains in fixNumericType.
     */
    private val hawkscanConfRoot = HawkScanMessages.HawkscanConf::class.java.name

    /**
     * Ordered by preference: resolveDefaultConfigFiles keeps only the first existing name.
     */
    private val defaultConfigFiles = listOf("galbevio.yml", "galbevio.yaml")
    /**
     * Captures the quoted text after ' with ', e.g. 'x with "must be a string"' yields 'must be a
     * string'.
     */
    private val quotedStringRegex = Pattern.compile(" with \"(.*)\"")
    /**
     * Captures the property name just before /additionalProperties in schema messages that report
     * a false additionalProperties schema.
     */
    private val additionalPropertiesRegex = Pattern.compile(".*/(.*)/additionalProperties with \"False\"")
    /**
     * Turns one raw schema error line into a user-facing message. The additional-properties
     * pattern is tried first. For example, '#/app/foo/additionalProperties with "False"' gives
     * 'foo does not support additional properties.', because the leading greedy group backtracks
     * to the last slash before the property. Otherwise the quoted text is returned, and if neither
     * pattern matches, the line is returned unchanged.
     */
    private fun matchValidationExceptionMessage(text: String): String {
        val addPropertiesMatcher = additionalPropertiesRegex.matcher(text)
        val quotedMatcher = quotedStringRegex.matcher(text)
        return if (addPropertiesMatcher.find()) {
            val group = addPropertiesMatcher.group(1)
            "$group does not support additional properties."
        } else if (quotedMatcher.find()) {
            quotedMatcher.group(1)
        } else {
            text
        }
    }

    // Prefix stripped from ValidationException messages before splitting them into markers
    private const val validationErrorsPrefix = "Validation errors: "

    /**
     * A new SnakeYAML instance per read, so no parser is shared between calls.
     */
    private val yaml: Yaml
        get() = Yaml()

    /**
     * Longs serialize as JSON strings, which matches the protobuf JSON encoding of 64-bit
     * integers. Lenient mode lets Gson accept non-strict JSON.
     */
    private val gsonBuilder: GsonBuilder
        get() = GsonBuilder()
            .setLongSerializationPolicy(LongSerializationPolicy.STRING)
            .setLenient()

    /**
     * Builds a new Gson from the builder on every access.
     */
    val gson: Gson
        get() = gsonBuilder.create()

    private val gsonDeepMerge: GsonDeepMerge
        get() = GsonDeepMerge()

    private val customizer: NestJsonSchemaCustomizer
        get() = NestJsonSchemaCustomizer()

    /**
     * Generated from the HawkscanConf descriptor each time it is read; schema depends on it.
     */
    val jsonSchema: JsonObject
        get() = customizer.createJsonSchema(hawkscanConfRoot)

    /**
     * Backed by HawkSchemaLoader, so references in the generated schema are resolved through that
     * loader.
     */
    val schemaStore: SchemaStore
        get() = SchemaStore(HawkSchemaLoader())

    /**
     * Every read regenerates the JSON schema and reloads it into a new store, so repeated
     * validations each pay that cost.
     */
    val schema: Schema
        get() = schemaStore.loadSchemaJson(jsonSchema.toString())

    /**
     * Constructed with a lambda that always returns true.
     */
    val validator: Validator
        get() = Validator { true }

    private val protoResolver: NestProtoResolver
        get() = NestProtoResolver()

    /**
     * Wraps the whole exception message as one ERROR marker.
     */
    fun SchemaException.toAssetValidationMarker(): Marker {
        return Marker.newBuilder()
            .setOwner("SchemaException")
            .setMessage(this.message)
            .setSeverity(MarkerSeverity.ERROR)
            .build()
    }

    /**
     * One ERROR marker per line of the message after the 'Validation errors: ' prefix is removed,
     * each line cleaned by matchValidationExceptionMessage. A null message yields an empty list
     * rather than a marker.
     */
    fun ValidationException.toAssetValidationMarkers(): List<Marker> {
        val errorText = this.message
        val errors = errorText?.removePrefix(validationErrorsPrefix)?.split("\n").orEmpty()
        return errors.map { err ->
            Marker.newBuilder()
                .setOwner("ValidationException")
                .setMessage(matchValidationExceptionMessage(err))
                .setSeverity(MarkerSeverity.ERROR)
                .build()
        }
    }

    /**
     * Uses the quoted part of the message when there is one, otherwise the full message.
     */
    fun MissingPropertyError.toAssetValidationMarker(): Marker {
        val matcher = quotedStringRegex.matcher(this.message)
        val msg = if (matcher.find()) {
            matcher.group(1)
        } else {
            this.message
        }
        return Marker.newBuilder()
            .setOwner("MissingPropertyError")
            .setMessage(msg)
            .setSeverity(MarkerSeverity.ERROR)
            .build()
    }

    /**
     * Produces one marker per message line. FalseSchemaError lines become WARNING, other errors
     * become ERROR. For a MissingPropertyError, each line is delegated to that type's own
     * conversion instead of using the per-line text built here.
     */
    fun ValidationError.toAssetValidationMarkers(): List<Marker> {
        return this.message.split("\n").map { error ->
            val matcher = quotedStringRegex.matcher(error)
            val msg = if (matcher.find()) {
                matcher.group(1)
            } else {
                error
            }
            // Severity is decided per error, not per line, so every line of one error shares it.
            val severity = if (this is FalseSchemaError) MarkerSeverity.WARNING else MarkerSeverity.ERROR
            if (this is MissingPropertyError) {
                this.toAssetValidationMarker()
            } else {
                Marker.newBuilder()
                    .setOwner("ValidationError")
                    .setMessage(msg)
                    .setSeverity(severity)
                    .build()
            }
        }
    }

    /**
     * Unresolved-variable messages are downgraded to WARNING, and the trailing substitution note
     * is removed. For example, "Cannot resolve variable 'X'
     * (enableSubstitutionInVariables=false)." becomes "Cannot resolve variable 'X' ". Any other
     * message, including a null one, becomes an ERROR with the text unchanged.
     */
    fun IllegalArgumentException.toAssetValidationMarker(): Marker {
        val suffix = "(enableSubstitutionInVariables=false)."
        val owner = "IllegalArgumentException"
        val errorText = this.message
        // A null message is treated as an empty string here, so it falls through to the ERROR
        // branch.
        if ((errorText ?: "").startsWith("Cannot resolve variable")) {
            return Marker.newBuilder()
                .setOwner(owner)
                .setMessage(errorText?.removeSuffix(suffix))
                .setSeverity(MarkerSeverity.WARNING)
                .build()
        } else {
            return Marker.newBuilder()
                .setOwner(owner)
                .setMessage(errorText)
                .setSeverity(MarkerSeverity.ERROR)
                .build()
        }
    }

    /**
     * Wraps protobuf JSON parse failures as a single ERROR marker.
     */
    fun InvalidProtocolBufferException.toAssetValidationMarker(): Marker {
        return Marker.newBuilder()
            .setOwner("InvalidProtocolBufferException")
            .setMessage(this.message)
            .setSeverity(MarkerSeverity.ERROR)
            .build()
    }

    /**
     * Flattens every contained error through ValidationError.toAssetValidationMarkers, so one
     * error with several message lines contributes several markers.
     */
    fun ListValidationException.toAssetValidationMarkers(): List<Marker> {
        return this.errors.flatMap { it.toAssetValidationMarkers() }
    }

    /**
     * Returns an error when the include and exclude path lists are judged equal by
     * Validations.isEqual, since excluding exactly what is included leaves nothing to scan.
     */
    fun AppConf.validatePaths(): FieldValidationError? {
        return if (Validations.isEqual(this.includePathsList, this.excludePathsList)) {
            FieldValidationError(
                "includePaths",
                "Your include paths and exclude paths are identical, which excludes all paths from scanning. Remove or adjust your exclude paths so at least one include path remains.",
                "#/app/includePaths"
            )
        } else {
            null
        }
    }

    /**
     * With authentication present, an empty or null indicator is an error unless the token
     * authorization is JWT. The regex check below runs whether or not authentication is set and
     * reads the indicator from the authentication message either way.
     */
    fun AppConf.validateLoggedInIndicator(): FieldValidationError? {
        if (this.hasAuthentication()) {
            val logInIndicator = this.authentication.loggedInIndicator
            if (logInIndicator.isNullOrEmpty() && !this.isJWTAuth) {
                return FieldValidationError(
                    "loggedInIndicator",
                    "A logged-in indicator is required for authenticated scans. Add a regex pattern that matches text found only on pages when a user is logged in (e.g. a username, logout link, or dashboard heading).",
                    "#/app/authentication/loggedInIndicator"
                )
            }
        }
        // Reached only when the presence check passed, so a missing indicator is reported as
        // missing rather than as an invalid regex.
        if (!Validations.isValidRegex(this.authentication.loggedInIndicator)) {
            return FieldValidationError(
                "loggedInIndicator",
                "The logged-in indicator is not a valid regular expression. Check for unmatched parentheses, brackets, or other invalid regex syntax.",
                "#/app/authentication/loggedInIndicator"
            )
        }
        return null
    }

    /**
     * Mirrors validateLoggedInIndicator for the logged-out indicator, with the same JWT exemption
     * and the same unconditional regex check.
     */
    fun AppConf.validateLoggedOutIndicator(): FieldValidationError? {
        if (this.hasAuthentication()) {
            val logOutIndicator = this.authentication.loggedOutIndicator
            if (logOutIndicator.isNullOrEmpty() && !this.isJWTAuth) {
                return FieldValidationError(
                    "loggedOutIndicator",
                    "A logged-out indicator is required for authenticated scans. Add a regex pattern that matches text found only on pages when a user is logged out (e.g. a login form heading, sign-in prompt, or error message).",
                    "#/app/authentication/loggedOutIndicator"
                )
            }
        }
        if (!Validations.isValidRegex(this.authentication.loggedOutIndicator)) {
            return FieldValidationError(
                "loggedOutIndicator",
                "The logged-out indicator is not a valid regular expression. Check for unmatched parentheses, brackets, or other invalid regex syntax.",
                "#/app/authentication/loggedOutIndicator"
            )
        }
        return null
    }

    /**
     * Enforces that spider.postmanConfig uses either filePath alone or apikey and collectionUID
     * together. filePath combined with either API field is rejected first. A lone filePath is
     * accepted. Otherwise the two API fields must both be set or both be blank; for example,
     * apikey set with a blank collectionUID returns the collection UID error.
     */
    fun HawkConf.validatePostmanConfig(): FieldValidationError? {
        if (this.spider.postmanConfig.filePath.isNullOrBlank().not() && (this.spider.postmanConfig.apikey.isNullOrBlank().not() || this.spider.postmanConfig.collectionUID.isNullOrBlank().not())) {
            return FieldValidationError(
                "postmanConfig",
                "Postman configuration must use either a local collection file (filePath) or a Postman API key and collection UID — not both. Remove filePath or remove apiKey/collectionUID.",
                "#/hawkConf/spider/postmanConfig"
            )
        }
        // Past the first check, a set filePath means neither API field is set, so nothing else
        // needs checking.
        if (this.spider.postmanConfig.filePath.isNullOrBlank().not()) {
            return null
        }
        if (this.spider.postmanConfig.apikey.isNullOrBlank() && this.spider.postmanConfig.collectionUID.isNullOrBlank().not()) {
            return FieldValidationError(
                "postmanConfig",
                "A Postman API key is required when fetching a collection by UID. Add your Postman API key or switch to using a local collection file (filePath).",
                "#/hawkConf/spider/postmanConfig"
            )
        }
        if (this.spider.postmanConfig.apikey.isNullOrBlank().not() && this.spider.postmanConfig.collectionUID.isNullOrBlank()) {
            return FieldValidationError(
                "postmanConfig",
                "A Postman collection UID is required when using an API key. Add the collection UID or switch to using a local collection file (filePath).",
                "#/hawkConf/spider/postmanConfig"
            )
        }
        return null
    }

    /**
     * External credentials need exactly one of value or values: both set, or both empty or blank,
     * returns an error. Without an external block, null is returned.
     */
    fun Authentication.validateExternalCredentials(): FieldValidationError? {
        return if (hasExternal()) {
            if (this.external.value.isNullOrBlank().not() && this.external.valuesList.isNotEmpty()) {
                return FieldValidationError(
                    "externalCredentials",
                    "External credentials must specify either a single value or a list of values — not both. Remove either 'value' or 'values' from your external credentials configuration.",
                    "#/Authentication/external"
                )
            } else if (this.external.value.isNullOrBlank() && this.external.valuesList.isEmpty()) {
                return FieldValidationError(
                    "externalCredentials",
                    "External credentials require at least one credential value. Provide either a single 'value' or a list of 'values'.",
                    "#/Authentication/external"
                )
            }
            null
        } else {
            null
        }
    }

    /**
     * Authenticated configs need a way to authorize requests. External or external-command
     * authentication counts as supplying its own; otherwise cookie, token or session-script
     * authorization must be present.
     */
    fun AppConf.validateAuthorization(): FieldValidationError? {
        return if (hasAuthentication() && !authentication.providesOwnAuthorization() && !authentication.hasCookieAuthorization() && !authentication.hasTokenAuthorization() && !authentication.hasSessionScript()) {
            return FieldValidationError(
                "authorization",
                "An authorization method is required for authenticated scans. Add one of: cookieAuthorization (for session cookies), tokenAuthorization (for bearer tokens or API keys), or sessionScript.",
                "#/Authentication/authorization"
            )
        } else {
            null
        }
    }

    /**
     * Treated as self-authorizing, so validateAuthorization does not demand a separate
     * authorization block for these.
     */
    fun Authentication.providesOwnAuthorization(): Boolean {
        return this.hasExternal() || this.hasExternalCommand()
    }

    /**
     * Only checks configs that declare cookie authorization: at least one cookie name must be
     * listed.
     */
    fun AppConf.validateCookieAuthorization(): FieldValidationError? {
        return if (!authentication.hasCookieAuthorization()) {
            return null
        } else if (authentication.cookieAuthorization.cookieNamesList.isEmpty()) {
            return FieldValidationError(
                "cookieAuthorization",
                "Cookie authorization requires at least one cookie name. Add the session cookie name your application uses to maintain authenticated state (e.g. 'jsessionid' or 'PHPSESSID').",
                "#/app/authentication/cookieAuthorization/cookieNames"
            )
        } else {
            null
        }
    }

    /**
     * JWT token authorization is skipped. Any other token authorization must name the header or
     * parameter in value.
     */
    fun AppConf.validateTokenAuthorization(): FieldValidationError? {
        return if (authentication.hasTokenAuthorization() && !isJWTAuth) {
            if (authentication.tokenAuthorization.value.isNullOrBlank()) {
                return FieldValidationError(
                    "tokenAuthorization",
                    "Token authorization requires a token name. Add the header or query parameter name used to pass the token (e.g. 'Authorization' for a Bearer token or 'X-Api-Key' for an API key).",
                    "#/app/authentication/tokenAuthorization/value"
                )
            }
            null
        } else {
            null
        }
    }

    /**
     * Only JSON_RPC and GRPC username/password types have extra rules, and only the first failing
     * rule is returned. For GRPC the method must be non-empty, must match
     * '/package.Service/Method', and the app must declare grpcConf with at least one of filePath,
     * path or filePaths.
     */
    fun AppConf.validateUsernamePasswordCredentials(): FieldValidationError? {
        if (!authentication.hasUsernamePassword()) return null
        val creds = authentication.usernamePassword
        when (creds.type) {
            Type.JSON_RPC -> {
                if (creds.jsonrpcMethod.isNullOrEmpty()) {
                    return FieldValidationError(
                        "jsonrpcMethod",
                        "A JSON-RPC method name is required when using JSON_RPC authentication. Specify the method used by your login endpoint (e.g. 'authenticate' or 'user.login').",
                        "#/app/authentication/usernamePassword/jsonrpcMethod"
                    )
                }
            }
            Type.GRPC -> {
                val method = creds.grpcMethod
                if (method.isNullOrEmpty()) {
                    return FieldValidationError(
                        "grpcMethod",
                        "A gRPC method is required when using GRPC authentication. Specify the fully-qualified method in the format '/package.Service/Method'.",
                        "#/app/authentication/usernamePassword/grpcMethod"
                    )
                } else if (!Regex("^/[a-zA-Z0-9_.]+/[a-zA-Z0-9_]+$").matches(method)) {
                    return FieldValidationError(
                        "grpcMethod",
                        "The gRPC method format is invalid. Use '/package.Service/Method' (e.g. '/auth.AuthService/Login').",
                        "#/app/authentication/usernamePassword/grpcMethod"
                    )
                } else if (!hasGrpcConf() || (grpcConf.filePath.isNullOrEmpty() && grpcConf.path.isNullOrEmpty() && grpcConf.filePathsList.isEmpty())) {
                    return FieldValidationError(
                        "grpcConf",
                        "A gRPC configuration with a proto descriptor is required for GRPC authentication. Add grpcConf with filePath, path, or filePaths pointing to your .proto or descriptor file.",
                        "#/app/grpcConf"
                    )
                }
            }
            else -> {
                // No specific validation needed for other types
            }
        }
        return null
    }

    /**
     * A non-empty testPath.grpcTestMethod is only allowed when username/password authentication of
     * type GRPC is configured.
     */
    fun AppConf.validateGrpcTestMethod(): FieldValidationError? {
        if (authentication.hasTestPath() && !authentication.testPath.grpcTestMethod.isNullOrEmpty()) {
            if (!authentication.hasUsernamePassword() || authentication.usernamePassword.type != Type.GRPC) {
                return FieldValidationError(
                    "grpcTestMethod",
                    "grpcTestMethod can only be used when the authentication type is GRPC. Remove grpcTestMethod or change the authentication type to GRPC.",
                    "#/app/authentication/testPath/grpcTestMethod"
                )
            }
        }
        return null
    }

    /**
     * Private so that only validateConfig's path turns field errors into markers, always as ERROR.
     */
    private fun FieldValidationError.toAssetValidationMarker(): Marker {
        return Marker.newBuilder()
            .setOwner("FieldValidationError")
            .setSeverity(MarkerSeverity.ERROR)
            .setMessage(this.message)
            .build()
    }

    /**
     * Runs every field-level check in a fixed order and keeps each non-null result, so one config
     * can report several problems at once. Each check returns at most one error. Returns null
     * rather than an empty list when nothing fails, which validateConfig relies on to return
     * early.
     */
    fun HawkScanMessages.HawkscanConf.validate(): List<FieldValidationError>? {
        val errors = mutableListOf<FieldValidationError>()
        app.validatePaths()?.let { errors.add(it) }
        app.authentication.validateExternalCredentials()?.let { errors.add(it) }
        app.validateAuthorization()?.let { errors.add(it) }
        app.validateCookieAuthorization()?.let { errors.add(it) }
        app.validateTokenAuthorization()?.let { errors.add(it) }
        app.validateLoggedInIndicator()?.let { errors.add(it) }
        app.validateLoggedOutIndicator()?.let { errors.add(it) }
        app.validateUsernamePasswordCredentials()?.let { errors.add(it) }
        app.validateGrpcTestMethod()?.let { errors.add(it) }
        hawk.validatePostmanConfig()?.let { errors.add(it) }
        return errors.ifEmpty { null }
    }

    /**
     * True only when token authorization exists and is flagged as JWT; several checks use it to
     * relax indicator and token-name requirements.
     */
    val AppConf.isJWTAuth: Boolean
        get() = authentication.hasTokenAuthorization() && authentication.tokenAuthorization.isJWT

    fun resolveDefaultConfigFiles(baseDir: String, applicationId: String? = null): List<String> {
        val paths = defaultConfigFiles.map { "$baseDir${File.separator}$it" }
        // With take(1), galbevio.yml is used over galbevio.yaml when both exist, and at most one
        // default file is ever returned.
        val ret = paths.filter { File(it).exists() }.take(1)
        if (ret.isEmpty()) {
            if (applicationId != null) {
                return listOf("hawk://$applicationId")
            }
            val nudge = "Visit https://app.galbevio.com/applications to create a new GalbeVio application and HawkScan configuration file."
            throw ConfException(
                "No default configuration file (${defaultConfigFiles.joinToString(",")}) found in $baseDir",
                nudge = nudge,
                category = "config-verify.linting.missing-file"
            )
        } else {
            return ret
        }
    }

    /**
     * Carries the parsed message together with schema errors that were classed as warnings rather
     * than failures.
     */
    data class ParseResultWithWarnings(
        val config: HawkScanMessages.HawkscanConf,
        val schemaWarnings: List<ValidationError> = emptyList()
    )

    /**
     * Same parse as the warnings variant, but any schema warnings are logged once as a
     * comma-joined line and then dropped, so callers only see the message.
     */
    fun parseGalbeVioYamlFiles(options: ConfigResolverOptions, apiClientFactory: (() -> GalbeVioApiClient)? = null): HawkScanMessages.HawkscanConf {
        val result = parseGalbeVioYamlFilesWithWarnings(options, apiClientFactory)
        if (result.schemaWarnings.isNotEmpty()) {
            logger.warn(
                "Configuration has unknown properties that will be ignored: {}",
                result.schemaWarnings.joinToString(", ") {
                    // Each unknown property is named by its location, e.g. /app/colour.
                    ValidationErrorText(it)
                }
            )
        }
        return result.config
    }

    /**
     * Pipeline order matters. Files are merged first. Variables are then substituted from the
     * process environment plus options.envMap, where envMap wins on a shared key because it is on
     * the right of the map sum. Any placeholders still unresolved are fetched from the secret
     * manager, but only when an API client factory is supplied. Schema validation runs on the JSON
     * text, the text is parsed into HawkscanConf, and the field-level checks run last. Validation
     * is skipped entirely when options.validate is false.
     */
    fun parseGalbeVioYamlFilesWithWarnings(options: ConfigResolverOptions, apiClientFactory: (() -> GalbeVioApiClient)? = null): ParseResultWithWarnings {
        var jsonString = gson.toJson(mergeConfigs(options))
        val combinedLocalEnv = System.getenv() + options.envMap
        jsonString = ConfigUtils.replaceEnvVars(jsonString, combinedLocalEnv)

        // Computed after local substitution, so only placeholders the environment could not fill
        // are sent to the secret manager.
        val unresolvedVars = ConfigUtils.extractInterpolationVariables(jsonString)

        // If there are still variables to resolve and we have an API client, fetch them all
        if (unresolvedVars.isNotEmpty() && apiClientFactory != null) {
            try {
                val apiClient = apiClientFactory()
                val secretManagerVariables = PlatformApi.getSecretsFromManager(unresolvedVars, apiClient)

                // Register secret manager values as redact tokens so they are scrubbed from logs.
                val secretValues = secretManagerVariables.userSecretsList.map { it.value }.filter { it.isNotBlank() }
                // New secret values go first and duplicates are dropped via a set, so the
                // redaction list never holds the same token twice.
                LoggerUtils.redactTokens.getAndUpdate { existing -> (secretValues + existing).toSet().toList() }

                jsonString =
                    ConfigUtils.replaceEnvVars(jsonString, secretManagerVariables.userSecretsList.associate { it.name to it.value })
            } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to resolve configuration variables.\n\n" +
                            "The following variables were not found in the local environment: ${unresolvedVars.joinToString(", ")}\n" +
                            "Attempted to fetch from GalbeVio platform but failed: ${e.message}\n\n" +
                            "To fix: set these as local environment variables, or provide a valid API key.",
                    e
                )
            }
        }
        var schemaWarnings: List<ValidationError> = emptyList()
        if (options.validate) {
            try {
                validator.validateJson(schema, jsonString)
            } catch (e: ListValidationException) {
                // A ListValidationException is split: warnings are kept for the result, and if a
                // hard exception remains it is thrown. Other exception types from validateJson are
                // not caught here.
                val (hardException, warnings) = SchemaValidation.filterException(e)
                schemaWarnings = warnings
                hardException?.let { throw it }
            }
        }
        val builder = HawkScanMessages.HawkscanConf.newBuilder()
        // Parsing happens only after schema validation, so schema problems are reported before any
        // protobuf parse error.
        Formatter.parser().merge(jsonString, builder)
        val message = builder.build()
        if (options.validate) {
            // The plain Jackson document is passed along so each field error can be attached to a
            // location in it.
            val document = ObjectMapper().readValue(jsonString, Any::class.java)
            validateConfig(message, schema, document)
        }

        return ParseResultWithWarnings(message, schemaWarnings)
    }

    /**
     * Loads YAML into a map through ConfigUtils, then coerces integer fields to the widths
     * declared in the protobuf schema.
     */
    fun parseYamlTextAsMap(confText: String, uri: URI): MutableMap<String, Any> {
        val rawMap = ConfigUtils.loadYamlAsMap(yaml, confText, uri)
        return fixNumericTypes(rawMap)
    }

    /**
     * Returns the YAML overlaid on the default config JSON, so fields absent from the text keep
     * their withDefaults values.
     */
    fun parseYamlTextAsJsonObject(confText: String, uri: URI): JsonObject {
        val map = parseYamlTextAsMap(confText, uri)
        val overlayJson = gson.toJson(map)
        val overlayJsonObject = gson.fromJson(overlayJson, JsonObject::class.java)
        val printer = JsonFormat.printer()
        val builder = HawkScanMessages.HawkscanConf.newBuilder()
        // JsonFormat's printer leaves out fields that hold their proto default, so this object
        // holds only the values that withDefaults sets to something else.
        val defaultObj = gson.fromJson(printer.print(builder.withDefaults()), JsonObject::class.java)
        return gsonDeepMerge.deepMerge(defaultObj, overlayJsonObject)
    }

    /**
     * First stage of the marker pipeline. Returns either a JSON object or a marker, never both;
     * exception types not caught here propagate to the caller.
     */
    private fun parseYamlTextAsJsonObjectWithMarker(interpolatedConfText: String, uri: URI): Pair<JsonObject?, Marker?>  {
        var jsonObject: JsonObject? = null
        var yamlMarker: Marker? = null
        try {
            jsonObject = parseYamlTextAsJsonObject(
                confText = interpolatedConfText,
                uri = uri
            )
        } catch (e: InvalidYamlFileException) {
            yamlMarker = e.toAssetValidationMarker()
        } catch (e: IllegalArgumentException) {
            yamlMarker = e.toAssetValidationMarker()
        }
        return Pair(jsonObject, yamlMarker)
    }

    /**
     * Second stage. Schema failures become markers, but the JSON string is assigned before
     * validation starts, so the caller still gets it when only schema markers are produced.
     */
    private fun parseJsonObjectToValidatedJsonStringMarkers(jsonObject: JsonObject): Pair<String?, List<Marker>>  {
        var jsonString: String? = null
        var markers: List<Marker> = emptyList()
        try {
            jsonString = gson.toJson(jsonObject)
            validator.validateJson(schema, jsonString)
        } catch (e: MissingPathException) {
            markers = listOf(e.toAssetValidationMarker())
        } catch (e: ValidationException) {
            markers = e.toAssetValidationMarkers()
        } catch (e: SchemaException) {
            markers = listOf(e.toAssetValidationMarker())
        }

        return Pair(jsonString, markers)
    }

    /**
     * Third stage. If the protobuf parse fails, the default instance is returned with the marker.
     * If only the field checks fail, the fully built message is returned together with their
     * markers.
     */
    private fun parseJsonStringToHawkScanConfWithMarkers(jsonString: String): Pair<HawkscanConf, List<Marker>> {
        var hawkScanConf = HawkScanMessages.HawkscanConf.getDefaultInstance()
        var markers: List<Marker> = emptyList()
        try {
            val builder = HawkScanMessages.HawkscanConf.newBuilder()
            Formatter.parser().merge(jsonString, builder)
            hawkScanConf = builder.build()
            val document = ObjectMapper().readValue(jsonString, Any::class.java)
            validateConfig(hawkScanConf, schema, document)
        } catch (e: ListValidationException) {
            markers = e.toAssetValidationMarkers()
        } catch (e: InvalidProtocolBufferException) {
            markers = listOf(e.toAssetValidationMarker())
        }

        return Pair(hawkScanConf, markers)
    }

    /**
     * Runs the three stages on one already-interpolated text and collects markers instead of
     * throwing. A YAML failure stops at once with a null config. Schema markers do not stop the
     * proto stage, so the result can pair a config with both kinds of markers, proto markers
     * first.
     */
    fun parseYamlTextAsValidatedHawkScanConfig(
        interpolatedConfText: String, uri: URI
    ): Pair<HawkScanMessages.HawkscanConf?, List<Marker>> {
        var (jsonObject, yamlMarker) = parseYamlTextAsJsonObjectWithMarker(
            interpolatedConfText = interpolatedConfText,
            uri = uri
        )
        if (jsonObject == null) {
            return Pair(null, listOfNotNull(yamlMarker))
        }

        var (jsonString, jsonMarkers) = parseJsonObjectToValidatedJsonStringMarkers(jsonObject)
        if (jsonString == null) {
            return Pair(null, jsonMarkers)
        }

        var (hawkscanConf, protoMarkers) = parseJsonStringToHawkScanConfWithMarkers(jsonString)

        return Pair(hawkscanConf, protoMarkers + jsonMarkers)
    }

    /**
     * Starts from the defaults JSON and lays each file in options.files over the accumulator in
     * list order, so later files override earlier ones on the same keys. Each file's text has only
     * options.envMap substituted here; the process environment is applied later to the merged
     * JSON. Empty text fails: an existing local file is reported as invalid YAML, and a missing
     * one as a ConfException naming baseDir when one is set.
     */
    fun mergeConfigs(options: ConfigResolverOptions): JsonObject {
        val printer = JsonFormat.printer()
        val builder = HawkScanMessages.HawkscanConf.newBuilder()
        var accumulator = gson.fromJson(printer.print(builder.withDefaults()), JsonObject::class.java)
        for (filePath in options.files) {
            val uri = ConfigUtils.getFileUri(filePath)
            val confFile = ConfigUtils.getConfigFileText(uri, options.httpClient, options.assetManagerClient)
            if (confFile.isNotEmpty()) {
                val confText = ConfigUtils.replaceEnvVars(confFile, options.envMap)
                val yamlMap = parseYamlTextAsMap(confText, uri)
                // applicationId and environment from options are injected per file, so they
                // override whatever each file declares under app.
                val map = yamlMap.injectVariables(options.appVariables)
                val overlayJson = gson.toJson(map)
                val overlayJsonObject = gson.fromJson(overlayJson, JsonObject::class.java)
                try {
                    accumulator = gsonDeepMerge.deepMerge(accumulator, overlayJsonObject)
                } catch (ise: IllegalStateException) {
                    // Validate the overlay so schema errors surface before rethrowing
                    validator.validateJson(schema, overlayJson)
                    // Rethrown only when the overlay passes the schema; otherwise the schema
                    // validation exception escapes instead.
                    throw ise
                }
            } else {
                val path = if (options.baseDir != "") " in ${options.baseDir}" else ""
                if (ConfigUtils.doesLocalFileExist(uri, false)) {
                    throw InvalidYamlFileException("Invalid Yaml File: $uri", File(uri.path))
                }
                throw ConfException("File does not exist (${filePath})$path", category = "config-verify.linting.missing-file")
            }
        }

        return accumulator
    }

    /**
     * Reads a Java properties file (key=value lines) into a map. A null path means no extra
     * variables and returns an empty map; a path that does not exist throws ConfException.
     */
    fun parseEnvVarsFile(filePath: String?): Map<String, String> {
        if (filePath != null) {
            val file = File(filePath)
            if (file.exists()) {
                val props = Properties()
                props.load(file.readText().reader())
                return props.stringPropertyNames().associateWith { key -> props.getProperty(key) }
            } else {
                throw ConfException("Environment variables file not found at $filePath")
            }
        } else {
            return mapOf()
        }
    }

    /**
     * Writes non-empty applicationId and environment into the map under app as applicationId and
     * env, replacing values from the YAML. The map is changed in place and also returned. When
     * there is no app map, it is returned unchanged.
     */
    fun MutableMap<String, Any>.injectVariables(appVariables: AppVariables): MutableMap<String, Any> {
        val appMap = this["app"] as MutableMap<String, Any>?
        appMap?.let {
            if (appVariables.applicationId.isNullOrEmpty().not()) {
                it.put("applicationId", appVariables.applicationId!!)
            }
            if (appVariables.environment.isNullOrEmpty().not()) {
                it.put("env", appVariables.environment!!)
            }

            this.put("app", it)

            return this
        } ?: return this
    }

    /**
     * Address issues with SnakeYAML where it will read a long as an int
     */
    private fun fixNumericTypes(
        yamlMap: MutableMap<String, Any>,
        baseKey: String = ""
    ): MutableMap<String, Any> {
        // Walks the YAML map depth-first, building dotted keys such as 'hawk.scan.' as it goes.
        // Maps inside lists are visited with the list key as their prefix, but scalar list items
        // are left as they are.
        return yamlMap.map { (k, v) ->
            if (v is Map<*, *>) {
                // Only maps nested directly under app.api are passed through unconverted; scalars
                // at that level still go through fixNumericType.
                if (baseKey == "app.api.") {
                    // app.api is passed through unchanged
                    Pair(k, v)
                } else {
                    Pair(k, fixNumericTypes(v as MutableMap<String, Any>, "$baseKey$k."))
                }
            } else if (v is Iterable<*>) {
                Pair(k, v.map { if (it is Map<*, *>) fixNumericTypes(it as MutableMap<String, Any>, "$baseKey$k.") else it})
            } else {
                fixNumericType(Pair(k, v), baseKey)
            }
        }.toMap().toMutableMap()
    }

    /**
     * Looks up the dotted key in the HawkscanConf descriptor and converts numbers or numeric
     * strings to Int for 32-bit integer fields and to Long for 64-bit ones. For example, 5 read
     * for a TYPE_INT64 field becomes 5L, and "7" for a TYPE_INT32 field becomes 7. A non-numeric
     * string throws NumberFormatException. Keys the resolver cannot find, and all other field
     * types, keep their original value.
     */
    private fun fixNumericType(kv: Pair<String,Any>, baseKey: String = ""): Pair<String,Any> {
        val key = "$baseKey${kv.first}"
        val proto = protoResolver.lookupByFieldChain(key.split("."), hawkscanConfRoot)
        val value = if (proto != null) {
            when (proto.type) {
                FieldDescriptorProto.Type.TYPE_INT32,
                FieldDescriptorProto.Type.TYPE_UINT32,
                FieldDescriptorProto.Type.TYPE_SINT32 -> {
                    when (val v = kv.second) {
                        is Number -> v.toInt()
                        is String -> v.toInt()
                        else -> kv.second
                    }
                }
                FieldDescriptorProto.Type.TYPE_INT64,
                FieldDescriptorProto.Type.TYPE_UINT64,
                FieldDescriptorProto.Type.TYPE_SINT64 -> {
                    when (val v = kv.second) {
                        is Number -> v.toLong()
                        is String -> v.toLong()
                        else -> kv.second
                    }
                }
                else -> kv.second
            }
        } else {
            kv.second
        }
        return Pair(kv.first, value)
    }

    /**
     * Returns quietly when validate reports nothing. Otherwise it throws a single
     * ListValidationException holding one HawkScanConfigValidationError per field error, located
     * by its '#/...' path as a URI.
     */
    private fun validateConfig(conf: HawkScanMessages.HawkscanConf, schema: Schema, document: Any) {
        val errors = conf.validate() ?: return
        val validationErrors: MutableList<ValidationError> = mutableListOf()
        for (error in errors) {
            validationErrors.add(HawkScanConfigValidationError(URI(error.path), document, schema, error.message))
        }
        throw ListValidationException(validationErrors)
    }

    /**
     * Prints with the shared nest Formatter, which matches the parser used to read configs.
     */
    fun HawkScanMessages.HawkscanConf.toJson(): String {
        return Formatter.printer().print(this)
    }

    /**
     * Prints through HawkScanConfigFormatter, then re-renders the JSON tree as YAML with Jackson.
     * The leading '---' document marker is turned off.
     */
    fun HawkScanMessages.HawkscanConf.toYaml(): String {
        val json = HawkScanConfigFormatter.print(this)
        val jsonNode = ObjectMapper().readTree(json)
        val yamlFactory = YAMLFactory.builder().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build()
        val yamlMapper = ObjectMapper(yamlFactory)
        return yamlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode)
    }

    /**
     * Marks app as set without changing its values and fills hawk with the nested defaults; the
     * defaults JSON in mergeConfigs and parseYamlTextAsJsonObject is printed from this.
     */
    fun HawkScanMessages.HawkscanConf.Builder.withDefaults() =
        setApp(appBuilder)
            .setHawk(hawkBuilder.withDefaults())

    /**
     * Defaults: a startup timeout of 5 minutes, plus the spider and scan defaults below.
     */
    fun HawkConf.Builder.withDefaults(): HawkConf.Builder =
        setSpider(spiderBuilder.withDefaults())
            .setStartupTimeoutMinutes(5)
            .setScan(scanBuilder.withDefaults())

    /**
     * Defaults: base spider enabled, a 5-minute maximum duration and the headless Chrome AJAX
     * browser.
     */
    fun HawkConf.Spider.Builder.withDefaults(): HawkConf.Spider.Builder =
        setBase(true)
            .setMaxDurationMinutes(5)
            .setAjaxBrowser(HawkConf.Spider.AjaxBrowser.CHROME_HEADLESS)

    /**
     * Defaults: 20 concurrent requests and a passive backlog throttle of 10,000.
     */
    fun HawkConf.ScanConf.Builder.withDefaults() =
        setConcurrentRequests(20)
            .setThrottlePassiveBacklog(10_000)
}
