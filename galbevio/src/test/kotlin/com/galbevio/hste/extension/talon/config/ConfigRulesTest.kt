/*
 * Checks the configuration rules by parsing JSON snippets into a `HawkscanConf` and comparing the
 * field names that `validate` reports, where null means no violation. It also covers the
 * `ConfigUtils` helpers for environment-variable interpolation and config file URIs, the callback
 * `replaceSecrets` makes for each secret, and how `JsonPathBuilder` nests dotted keys. The `conf`
 * and `errors` helpers and the `ind` and `auth` fragments are shared by every case, so each
 * snippet breaks only the rule under test.
 */
package com.galbevio.hste.extension.talon.config

import com.galbevio.hawk.util.JsonPathBuilder
import com.galbevio.hste.extension.talon.HawkConfExtensions.SecretField
import com.galbevio.hste.extension.talon.HawkConfExtensions.replaceSecrets
import com.galbevio.hste.extension.talon.config.Config.validate
import com.galbevio.hste.extension.talon.config.ConfigUtils.Companion.FileLocation
import com.galbevio.hste.extension.talon.config.ConfigUtils.Companion.fileLocation
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.json.Formatter
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigRulesTest {

    /**
     * Merges the JSON text into an empty builder through the Formatter parser, so any field the
     * snippet leaves out stays unset on the built message.
     */
    private fun conf(json: String): HawkscanConf =
        HawkscanConf.newBuilder().also { Formatter.parser().merge(json, it) }.build()

    /**
     * Keeps the null that `validate` returns when nothing is wrong, so an expected null here is
     * not the same as an empty list; otherwise yields the `field` of each reported error in order.
     */
    private fun errors(json: String) = conf(json).validate()?.map { it.field }

    private val ind = """"loggedInIndicator":"in","loggedOutIndicator":"out""""
    private val auth = """$ind,"cookieAuthorization":{"cookieNames":["s"]}"""

    @Test
    fun `validate app paths, credentials and authorization rules`() {
        // An empty config gives null, not an empty list.
        assertEquals(null, errors("{}"))
        // A path that is both included and excluded is reported once, under `includePaths` only.
        assertEquals(listOf("includePaths"), errors("""{"app":{"includePaths":["/a"],"excludePaths":["/a"]}}"""))
        assertEquals(null, errors("""{"app":{"includePaths":["/a"],"excludePaths":["/b"]}}"""))
        // An external credential that sets both `value` and `values` fails, and so does one that
        // sets neither (next case).
        assertEquals(listOf("externalCredentials"),
            errors("""{"app":{"authentication":{$ind,"external":{"value":"v","values":[{"value":{"name":"n","val":"x"}}]}}}}"""))
        assertEquals(listOf("externalCredentials"), errors("""{"app":{"authentication":{$ind,"external":{}}}}"""))
        // With no authorization and no indicators, three errors are expected in this exact order,
        // since the lists are compared whole.
        assertEquals(listOf("authorization", "loggedInIndicator", "loggedOutIndicator"),
            errors("""{"app":{"authentication":{}}}"""))
        // The test counts on the later, empty `cookieAuthorization` key taking effect over the one
        // in `auth`, which leaves no cookie names.
        assertEquals(listOf("cookieAuthorization"),
            errors("""{"app":{"authentication":{$auth,"cookieAuthorization":{}}}}"""))
        assertEquals(listOf("tokenAuthorization"),
            errors("""{"app":{"authentication":{$ind,"tokenAuthorization":{}}}}"""))
        assertEquals(null, errors("""{"app":{"authentication":{"tokenAuthorization":{"isJWT":true}}}}"""))
        // "(" and "[" are unbalanced patterns, so each indicator is reported on its own.
        assertEquals(listOf("loggedInIndicator", "loggedOutIndicator"),
            errors("""{"app":{"authentication":{$auth,"loggedInIndicator":"(","loggedOutIndicator":"["}}}"""))
    }

    @Test
    fun `validate login types, grpc test method and postman rules`() {
        // Puts a username/password login of the given type on top of the valid `auth` block, so
        // any error comes from the login type alone.
        fun login(type: String) = errors("""{"app":{"authentication":{$auth,"usernamePassword":{"type":"$type"}}}}""")
        // `JSON_RPC` requires `jsonrpcMethod` and `GRPC` requires `grpcMethod`, while `FORM`
        // requires neither.
        assertEquals(listOf("jsonrpcMethod"), login("JSON_RPC"))
        assertEquals(listOf("grpcMethod"), login("GRPC"))
        assertEquals(null, login("FORM"))
        // A bare method name fails where "/a.S/Login" passes. A well-formed method still needs an
        // app `grpcConf` (next case), and giving it a path clears the error.
        assertEquals(listOf("grpcMethod"), errors("""{"app":{"authentication":{$auth,"usernamePassword":{"type":"GRPC","grpcMethod":"Login"}}}}"""))
        assertEquals(listOf("grpcConf"), errors("""{"app":{"authentication":{$auth,"usernamePassword":{"type":"GRPC","grpcMethod":"/a.S/Login"}}}}"""))
        assertEquals(null, errors("""{"app":{"grpcConf":{"path":"/p"},"authentication":{$auth,"usernamePassword":{"type":"GRPC","grpcMethod":"/a.S/Login"}}}}"""))
        // A gRPC test method without `grpcConf` is reported under `grpcTestMethod`, not under
        // `grpcConf`.
        assertEquals(listOf("grpcTestMethod"),
            errors("""{"app":{"authentication":{$auth,"testPath":{"grpcTestMethod":"/a.S/Me"}}}}"""))

        // Wraps the fields into `hawk.spider.postmanConfig`; every error from these cases is
        // reported under `postmanConfig`.
        fun postman(json: String) = errors("""{"hawk":{"spider":{"postmanConfig":{$json}}}}""")
        // A file path mixed with an API key fails, as do a collection UID or an API key on its
        // own.
        assertEquals(listOf("postmanConfig"), postman(""""filePath":"p.json","apikey":"k""""))
        assertEquals(listOf("postmanConfig"), postman(""""collectionUID":"u""""))
        assertEquals(listOf("postmanConfig"), postman(""""apikey":"k""""))
        // Only two shapes pass: an API key together with a collection UID, or a file path alone.
        assertEquals(null, postman(""""apikey":"k","collectionUID":"u""""))
        assertEquals(null, postman(""""filePath":"p.json""""))
    }

    @Test
    fun `interpolation and file locations`() {
        val env = mapOf("HOST" to "h", "PORT" to "1")
        // `${HOST}` and `${PORT}` come from the map, `${X:d}` falls back to its default `d`,
        // `${NONE}` has no value or default and is left as written, and `$${HOST}` escapes to a
        // literal `${HOST}`.
        assertEquals("h:1 d \${NONE} \${HOST}", ConfigUtils.replaceEnvVars("\${HOST}:\${PORT} \${X:d} \${NONE} $\${HOST}", env))
        // With the third argument true, an unresolved variable throws instead of being left in
        // place.
        assertThrows<IllegalArgumentException> { ConfigUtils.replaceEnvVars("\${NONE}", env, true) }
        // Names come back in order with duplicates kept and defaults stripped; `$C` has no braces
        // and is not a variable.
        val vars = ConfigUtils.extractInterpolationVariables("\${A} \${B:x} \${A} \$C")
        assertEquals(listOf("A", "B", "A"), vars)
        // Only names missing from the map are reported: here "A" resolves and "B" does not.
        assertEquals(listOf("B"), ConfigUtils.findUnresolvedEnvVars(listOf("A", "B"), mapOf("A" to "1")))

        // A bare file name and a `file:` URI are local, https is remote, and the `hawk` and
        // `global-config` schemes are hosted and global. Any other scheme, such as ftp, is
        // unknown.
        assertEquals(
            listOf(FileLocation.LOCAL, FileLocation.LOCAL, FileLocation.REMOTE, FileLocation.HOSTED, FileLocation.GLOBAL, FileLocation.UNKNOWN),
            listOf("galbevio.yml", "file:///c.yml", "https://h/c.yml", "hawk://app", "global-config://base", "ftp://h/c")
                .map { ConfigUtils.getFileUri(it).fileLocation() })
        // A plain path containing a space is accepted, and `path` returns it unescaped.
        assertEquals("/a dir/c.yml", ConfigUtils.getFileUri("/a dir/c.yml").path)
        assertTrue(ConfigUtils.isRemoteUriString("hawk://app"))
        assertFalse(ConfigUtils.isRemoteUri(URI("ftp://h/c")))
        // Besides not counting as remote, an ftp URI is refused by `getConfigFileText` with
        // `IllegalArgumentException`.
        assertThrows<IllegalArgumentException> { ConfigUtils.getConfigFileText(URI("ftp://h/c")) }
    }

    @Test
    fun `replaceSecrets names each secret`() {
        // The callback records each visit as prefix:value:name and returns the value unchanged;
        // the assertions only require that these entries appear, not that there are no others.
        val seen = mutableListOf<String>()
        conf("""{"app":{"applicationId":"id","authentication":{
            "usernamePassword":{"scanUsername":"u"},
            "external":{"values":[{"value":{"name":"x-api.key","val":"k"}}]},
            "profiles":[{"name":"qa","external":{"authTokens":[{"value":{"name":"api-key","val":"q"}}]}},{}],
            "script":{"credentials":{"pw":"s"}}},"redact":{"values":["r0","r1"]}},
            "hawk":{"spider":{"custom":{"credentials":{"tok":"c"}}}}}""")
            .replaceSecrets { field, value, name -> seen += "${field.envVarPrefix}:$value:$name"; value }
        // Single fields get a null name. Map keys and external token names are upper-cased, with
        // "-" and "." turned into "_". A profile token gets "_" plus the profile name. Each
        // profile's password is visited even when empty, named by the upper-cased profile name or,
        // for the unnamed second profile, its index 1. Redact values are named by index.
        listOf("APP_ID:id:null", "SCAN_USERNAME:u:null", "SCAN_PASSWORD::QA", "SCAN_PASSWORD::1",
            "EXTERNAL_TOKEN:k:X_API_KEY", "EXTERNAL_TOKEN:q:API_KEY_QA", "SCRIPT_CRED:s:PW",
            "SPIDER_CRED:c:TOK", "REDACT_VALUE:r1:1").forEach { assertTrue(it in seen, "$it in $seen") }
        // `values()` is in declaration order, so this pins `OAUTH_ADDITIONAL_CRED` as the first
        // constant whose prefix is OAUTH.
        assertEquals(SecretField.OAUTH_ADDITIONAL_CRED, SecretField.values().first { it.envVarPrefix == "OAUTH" })
    }

    @Test
    fun `JsonPathBuilder nests dot paths`() {
        // Keys split on dots into nested objects, and keys sharing a prefix ("agent") share one
        // object. The empty segment in "a..b" becomes an empty-string key, and the linked map
        // keeps insertion order in the output.
        assertEquals("""{"agent":{"version":"1","os":"x"},"a":{"":{"b":"2"}},"top":"t"}""",
            JsonPathBuilder.buildNestedJson(linkedMapOf("agent.version" to "1", "agent.os" to "x", "a..b" to "2", "top" to "t")).toString())
        // A plain key that comes after a dotted one replaces the whole nested object: {"b":"1"}
        // becomes "late".
        assertEquals("""{"a":"late"}""", JsonPathBuilder.buildNestedJson(linkedMapOf("a.b" to "1", "a" to "late")).toString())
        // The reverse order is expected to throw `ClassCastException`: "a.b" has to descend into
        // "a", which already holds a string.
        assertThrows<ClassCastException> { JsonPathBuilder.buildNestedJson(linkedMapOf("a" to "1", "a.b" to "2")) }
    }
}
