/*
 * Drives the config code end to end over YAML written into a fresh temp folder per test. It runs
 * the DumpConfigProtos and ValidateConfigDir mains over sample files and checks merging and
 * interpolation across local and HTTP sources, rule checks, and default file lookup. It also
 * checks env files, editor markers, redaction and values derived from a parsed config.
 */
package com.galbevio.hste.extension.talon.config

import com.galbevio.hste.extension.talon.HawkConfExtensions.authTestPathURI
import com.galbevio.hste.extension.talon.HawkConfExtensions.cleanHost
import com.galbevio.hste.extension.talon.HawkConfExtensions.customDiscoveryProcessConfiguration
import com.galbevio.hste.extension.talon.HawkConfExtensions.openApiFullUrlPath
import com.galbevio.hste.extension.talon.HawkConfExtensions.redacted
import com.galbevio.hste.extension.talon.HawkConfExtensions.redactionTokens
import com.galbevio.hste.extension.talon.config.Config.toJson
import com.galbevio.hste.extension.talon.config.Config.toYaml
import com.galbevio.hste.extension.talon.hawkscan.api.ConfException
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.TalonMessages.TalonHawkScanConf
import com.galbevio.nest.json.Formatter
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import net.jimblackler.jsonschemafriend.ListValidationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigJobsTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Writes the file and returns its path, ready to pass as a config source.
     */
    private fun write(name: String, text: String) = File(dir.toFile(), name).apply { writeText(text) }.path

    /**
     * One valid file, one with an unknown key, one with a wrongly typed value and one that is not
     * valid YAML. notes.yml does not match the tools' file names, which the counts of four show.
     */
    private fun writeSamples() {
        write("galbevio.yml", "app:\n  host: http://localhost:8080\n")
        write("galbevio-warn.yml", "app:\n  host: http://localhost:8080\n  colour: blue\n")
        write("galbevio-type.yml", "app:\n  host: http://localhost:8080\n  env: 5\n")
        write("galbevio-broken.yml", "app:\n  host: [unclosed\n")
        write("notes.yml", "app: {}\n")
    }

    /**
     * Calls the static main of a Kotlin file class by reflection and captures what it prints,
     * restoring System.out even when main throws.
     */
    private fun runMain(program: String, vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            Class.forName("com.galbevio.hste.extension.talon.config.$program")
                .getMethod("main", Array<String>::class.java).invoke(null, args)
        } finally {
            System.setOut(old)
        }
        return out.toString()
    }

    private fun parse(yaml: String, validate: Boolean = true) =
        Config.parseGalbeVioYamlFiles(ConfigResolverOptions(listOf(write("c.yml", yaml)), mapOf(), validate = validate))

    @Test
    fun `DumpConfigProtos writes json for good files and error for broken ones`() {
        writeSamples()
        val out = dir.resolve("out").toFile()
        val printed = runMain("DumpConfigProtosKt", dir.toString(), out.path)
        // The good file and the unknown-key file convert, while the wrongly typed and broken files
        // each leave an .error file instead.
        assertTrue(printed.contains("Done: 2 success, 2 failed"), printed)
        assertEquals(listOf("galbevio-broken.error", "galbevio-type.error", "galbevio-warn.json", "galbevio.json"),
            out.list()!!.sorted())
        assertTrue(File(out, "galbevio.json").readText().contains("http://localhost:8080"))
    }

    @Test
    fun `ValidateConfigDir prints a status per file and the summary`() {
        writeSamples()
        val printed = runMain("ValidateConfigDirKt", dir.toString())
        // The status column is padded to a fixed width, which is why spaces follow PASS and WARN.
        listOf("PASS       galbevio.yml", "WARN       galbevio-warn.yml", "Warning: /app/colour",
            "ERROR      galbevio-type.yml", "PARSE_FAIL galbevio-broken.yml",
            "Summary: 4 files | 1 PASS | 1 WARN | 0 DIFF | 1 ERROR | 1 PARSE_FAIL").forEach {
            assertTrue(printed.contains(it), "$it in\n$printed")
        }
    }

    @Test
    fun `parseGalbeVioYamlFiles merges in order, interpolates, reads http and checks rules`() {
        // Port 0 takes any free port on the loopback address, and the URL below reads that port
        // back.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/remote.yml") { ex ->
            val body = "hawk:\n  startupTimeoutMinutes: 9\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val conf = try {
            // Later sources override earlier ones: the second file's host wins, and the remote
            // file adds startupTimeoutMinutes. ${APP_ID} comes from the variable map, while
            // ${ENV_NAME:dev} falls back to dev.
            Config.parseGalbeVioYamlFiles(ConfigResolverOptions(listOf(
                write("galbevio.yml", "app:\n  applicationId: \${APP_ID}\n  env: \${ENV_NAME:dev}\n  host: http://localhost:8080\n"),
                write("galbevio-2.yml", "app:\n  host: http://localhost:9090\n"),
                "http://127.0.0.1:${server.address.port}/remote.yml"
            ), mapOf("APP_ID" to "abc")))
        } finally {
            server.stop(0)
        }
        // The timeout is compared as 9L, so it is read back as a Long.
        assertEquals(listOf("abc", "dev", "http://localhost:9090", 9L),
            listOf(conf.app.applicationId, conf.app.env, conf.app.host, conf.hawk.startupTimeoutMinutes))

        val e = assertThrows<ListValidationException> {
            // Identical include and exclude lists break a config rule and fail the parse.
            parse("app:\n  host: http://x\n  includePaths: [/a]\n  excludePaths: [/a]\n")
        }
        assertTrue(e.message!!.contains("include paths and exclude paths are identical"))

        // Only galbevio.yml is found, even though galbevio-2.yml and c.yml share the folder.
        assertEquals(listOf(File(dir.toFile(), "galbevio.yml").path), Config.resolveDefaultConfigFiles(dir.toString()))
        val empty = dir.resolve("empty").toFile().apply { mkdir() }.path
        assertEquals(listOf("hawk://app1"), Config.resolveDefaultConfigFiles(empty, "app1"))
        assertThrows<ConfException> { Config.resolveDefaultConfigFiles(empty) }

        // Both "=" and ": " separate names from values.
        assertEquals(mapOf("A" to "1", "B" to "two"), Config.parseEnvVarsFile(write("vars.env", "A=1\nB: two\n")))
        assertEquals(mapOf<String, String>(), Config.parseEnvVarsFile(null))
        assertThrows<ConfException> { Config.parseEnvVarsFile("$empty/none.env") }
    }

    @Test
    fun `parseYamlTextAsValidatedHawkScanConfig gives markers`() {
        val uri = URI("file:///galbevio.yml")
        val (good, none) = Config.parseYamlTextAsValidatedHawkScanConfig("app:\n  host: http://x\n", uri)
        assertEquals("http://x", good!!.app.host)
        assertTrue(none.isEmpty())

        val (broken, syntax) = Config.parseYamlTextAsValidatedHawkScanConfig("app:\n  env: dev\n  host: x: y\n", uri)
        assertNull(broken)
        assertEquals(listOf(Triple("MarkedYAMLException", 2, 9)), syntax.map { Triple(it.owner, it.startLineNumber, it.startColumn) })

        val (_, markers) = Config.parseYamlTextAsValidatedHawkScanConfig(
            "app:\n  env: 5\n  includePaths: [/a]\n  excludePaths: [/a]\n", uri)
        // Rule errors and type errors come back together as markers instead of an exception.
        assertTrue(markers.any { it.message.contains("identical") }, markers.toString())
        assertTrue(markers.any { it.message.contains("Expected: [string]") }, markers.toString())
    }

    @Test
    fun `secrets are redacted, listed and the config printed`() {
        val conf = parse("""
            app:
              host: http://x
              authentication:
                loggedInIndicator: in
                loggedOutIndicator: out
                usernamePassword: {scanUsername: user1, scanPassword: "p@ss word"}
                cookieAuthorization: {cookieNames: [sid]}
              redact: {values: [v1]}
            hawk:
              outboundProxy: {host: "http://proxy:3128", credentials: {username: pu, password: pp}}
        """.trimIndent())
        val redacted = conf.redacted()
        // The password, the redact value and both proxy credentials are masked.
        assertEquals(listOf("[REDACTED]", "[REDACTED]", "[REDACTED]", "[REDACTED]"), listOf(
            redacted.app.authentication.usernamePassword.scanPassword, redacted.app.redact.getValues(0),
            redacted.hawk.outboundProxy.credentials.password, redacted.hawk.outboundProxy.credentials.username))
        // Besides the raw secrets, the tokens hold the form-encoded password, in which "@" becomes
        // %40 and the space becomes "+".
        assertEquals(setOf("user1", "p@ss word", "p%40ss+word", "pu", "pp", "v1"), conf.redactionTokens().toSet())
        val yaml = conf.toYaml()
        assertTrue(yaml.startsWith("app:") && yaml.contains("host: \"http://x\""), yaml)
        val back = HawkscanConf.newBuilder().also { Formatter.parser().merge(conf.toJson(), it) }.build()
        // Converting to JSON and parsing it back gives an equal config.
        assertEquals(conf, back)
    }

    @Test
    fun `config derived values`() {
        // Each ${'$'} in the raw string is a literal "$", so the YAML holds ${HAWK_APP_HOST} and
        // ${HAWK_APP_ENV}.
        val conf = parse("""
            app:
              host: http://localhost:8080/base?q=1
              openApiConf: {path: /openapi.json}
              authentication: {testPath: {path: /me}}
            hawk:
              spider:
                custom:
                  command: crawl ${'$'}{HAWK_APP_HOST} --env=${'$'}{HAWK_APP_ENV}
                  arguments: [-v]
                  environment: {TARGET: "${'$'}{HAWK_APP_HOST}/x"}
                  credentials: {TOKEN: t1}
        """.trimIndent(), validate = false)
        // cleanHost keeps scheme, host and port but drops the path and query.
        assertEquals("http://localhost:8080", conf.app.cleanHost())
        // The default https port 443 is dropped along with the path.
        assertEquals("https://h", parse("app:\n  host: https://h:443/p\n").app.cleanHost())
        assertEquals(URI("http://localhost:8080/me"), authTestPathURI(conf.app))
        val talon = TalonHawkScanConf.newBuilder().setHawkscanConf(conf).setBaseDir("/base").build()
        assertEquals("http://localhost:8080/openapi.json", talon.openApiFullUrlPath())
        // Without an OpenAPI config the URL is empty, not the bare host.
        assertEquals("", talon.toBuilder().apply { hawkscanConfBuilder.appBuilder.clearOpenApiConf() }.build().openApiFullUrlPath())

        val process = talon.customDiscoveryProcessConfiguration()
        val host = "http://localhost:8080/base?q=1"
        // HAWK_APP_HOST becomes the host as written, with path and query included, and
        // HAWK_APP_ENV becomes empty because no env is set.
        assertEquals("crawl $host --env=", process.command)
        assertEquals(listOf("-v"), process.arguments)
        assertEquals("/base", process.workingDirectory)
        // The custom environment, the credentials and the implicit variables end up in one map,
        // and the filter ignores any other entries it holds.
        assertEquals(mapOf("TARGET" to "$host/x", "TOKEN" to "t1", "HAWK_APP_HOST" to host, "HAWK_BASE_DIR" to "/base"),
            process.environment.filterKeys { it in setOf("TARGET", "TOKEN", "HAWK_APP_HOST", "HAWK_BASE_DIR") })
    }
}
