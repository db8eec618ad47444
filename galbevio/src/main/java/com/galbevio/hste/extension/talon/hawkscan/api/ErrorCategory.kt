/*
 * Holds the string codes used as HawkScanException categories. The codes form a dot-separated
 * hierarchy in which every constant other than UNKNOWN is either a top-level name or its parent's
 * code plus a dot and a suffix. For example, config-verify contains config-verify.linting, which
 * contains config-verify.linting.missing-file. These are const val, so their values are inlined
 * into calling code at compile time, and changing one means rebuilding its callers.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

/**
 * Structured error categories for HawkScan error codes
 */
object ErrorCategory {

    /**
     * Standalone code with no parent and no children in this object.
     */
    const val UNKNOWN : String = "unknown"

    // Configuration and Linting Category
    const val CONFIG_VERIFY : String = "config-verify"
    const val CONFIG_VERIFY_LINTING : String = "config-verify.linting"
    /**
     * Default category of AuthConfigException.
     */
    const val CONFIG_VERIFY_AUTHENTICATION : String = "config-verify.authentication"
    const val CONFIG_VERIFY_SCRIPT_LOADING : String = "config-verify.script-loading"
    const val CONFIG_VERIFY_POLICY : String = "config-verify.policy"
    const val CONFIG_VERIFY_LINTING_MISSING_FILE : String = "config-verify.linting.missing-file"
    const val CONFIG_VERIFY_LINTING_MISSING_PROP : String  = "config-verify.linting.missing-property"
    const val CONFIG_VERIFY_LINTING_PARSE : String  = "config-verify.linting.parse"
    /**
     * Default category of ConfigValidationException.
     */
    const val CONFIG_VERIFY_LINTING_VALIDATION : String  = "config-verify.linting.validation"
    const val CONFIG_VERIFY_UNSUPPORTED : String  = "config-verify.unsupported";
    const val CONFIG_VERIFY_INCLUDE_EXCLUDE : String  = "config-verify.include-exclude";

    // App Discovery Category
    const val APP_DISCOVERY : String = "app-discovery"
    const val APP_DISCOVERY_CONNECTION : String  = "app-discovery.connection"
    const val APP_DISCOVERY_SPIDER : String  = "app-discovery.spider"
    const val APP_DISCOVERY_API : String  = "app-discovery.api"
    const val APP_DISCOVERY_HAR : String = "app-discovery.har"
    const val APP_DISCOVERY_OPENAPI : String = "app-discovery.openapi"
    const val APP_DISCOVERY_HOST_NOT_AVAILABLE : String = "app-discovery.host-not-available"

    /**
     * Sits two levels below app-discovery, under external-command. That middle level has no
     * constant of its own. This is the default category of ExternalCommandNonzeroExitException.
     */
    const val APP_DISCOVERY_EXTERNAL_COMMAND_NONZERO_EXIT : String = "app-discovery.external-command.nonzero-exit"
    const val APP_DISCOVERY_EXTERNAL_COMMAND_NOT_FOUND : String = "app-discovery.external-command.not-found"

    // Scanning Category
    const val SCAN : String = "scan"
    const val SCAN_AUTHENTICATION : String = "scan.authentication"
    const val SCAN_SCRIPTING : String ="scan.scripting"
    const val SCAN_POLICY : String ="scan.policy"
    /**
     * The constant name differs from its code, which ends in invalid-scan-id, so match codes by
     * value and not by name.
     */
    const val SCAN_ID : String ="scan.invalid-scan-id"
    const val SCAN_LOG_STREAM : String = "scan.log-stream";
    const val SCAN_LOG_NOT_AVAILABLE : String = "scan.log-not-available";

    // Platform Category
    const val PLATFORM : String ="platform"
    const val PLATFORM_INVALID_CREDENTIALS : String ="platform.invalid-credentials"
    const val PLATFORM_INVALID_APP_ID : String ="platform.invalid-app-id"
    const val PLATFORM_COMMUNICATION_ERROR : String ="platform.communication-error"
    const val PLATFORM_MISSING_CONFIGURATION : String ="platform.missing-configuration"

    // Plugin Category
    const val PLUGIN : String ="plugin"
    /**
     * Default category of CustomPluginRegistrationException.
     */
    const val PLUGIN_REGISTRATION_ERROR : String ="plugin.registriation-error"
    const val PLUGIN_INVALID : String ="plugin.invalid-error"

    // Uncategorized
    const val FEATURE_FLAG : String ="feature-flag"
    /**
     * Default category of FeatureFlagNotEnabledException.
     */
    const val FEATURE_FLAG_NOT_ENABLED : String ="feature-flag.not-enabled-error"

    const val SCRIPT : String ="script"
    const val SCRIPT_INVALID_FORMAT : String ="script.invalid-format"

    const val RESCAN : String ="rescan"
    const val RESCAN_NO_ALERTS : String ="rescan.no-alerts"
    /**
     * The code is rescan.no-parent, which differs from what the constant name suggests.
     */
    const val RESCAN_PARENT_NOT_FOUND : String ="rescan.no-parent"

    const val CREATE : String = "create"
    /**
     * Default category of CreateApplicationException.
     */
    const val CREATE_APPLICATION : String = "create.application"

    const val ASSET : String = "asset"
    /**
     * Default category of AssetDownloadException.
     */
    const val ASSET_DOWNLOAD : String = "asset.download";

    // Crawl Plan category
    const val CRAWL_PLAN : String ="crawl-plan"
    /**
     * Lives under crawl-plan even though its name lacks the CRAWL_PLAN prefix.
     */
    const val REQUIRE_GLOBAL_PARAMETER : String ="crawl-plan.required-global-parameter"
}
