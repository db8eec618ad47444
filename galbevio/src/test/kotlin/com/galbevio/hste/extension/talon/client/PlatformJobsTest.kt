/*
 * Runs the API client against a local platform server started over a temp folder of keys, secrets
 * and assets. The tests cover sign-in, timed token refresh, typed GET, POST and PUT, passive
 * tokens, and refusals. They also cover hosted asset downloads into a session folder, and config
 * built from hosted and global configs with secrets filled in. Every client made is stopped after
 * each test, before the server is.
 */
package com.galbevio.hste.extension.talon.client

import com.galbevio.hste.extension.talon.config.Config
import com.galbevio.hste.extension.talon.config.ConfigResolverOptions
import com.galbevio.hste.extension.talon.hawkscan.HostedAssetResolver
import com.galbevio.hste.logger.LoggerUtils
import com.galbevio.nest.Auth.JWT
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.HawkScanMessages.Script
import com.galbevio.nest.HawkScanMessages.UserSecret
import com.galbevio.nest.HawkScanMessages.UserSecretList
import com.galbevio.platform.startPlatformServer
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PlatformJobsTest {

    @TempDir
    lateinit var dir: Path
    lateinit var server: HttpServer
    /**
     * Every client made through client() is added here so that stopPlatform can stop it.
     */
    private val clients = mutableListOf<GalbeVioApiClient>()

    /**
     * Creates parent folders, so nested paths such as assets/acme/HAR_FILE/har-1 can be written
     * directly.
     */
    private fun put(path: String, text: String) = File(dir.toFile(), path).run { parentFile.mkdirs(); writeText(text) }

    private fun client(apiKey: String = "key-1") =
        GalbeVioApiClient(GalbeVioApiClientConfig(apiKey, "http://127.0.0.1:${server.address.port}")).also { clients += it }

    /**
     * NONE is not among the stored secrets, so each answer holds only two values.
     */
    private val secretsUri = "/api/v1/user/secrets?names=SCAN_USER,SCAN_PASS,NONE"

    @BeforeEach
    fun startPlatform() {
        // Maps key-1 to organization acme, which the token then carries as its "org" claim.
        put("apikeys.txt", "key-1 acme\n")
        put("secrets.properties", "SCAN_USER=alice\nSCAN_PASS=pa55-word\n")
        // Tokens last just over the refresh threshold, so the first timer tick refreshes.
        server = startPlatformServer(0, dir, GalbeVioApiClient.TOKEN_REFRESH_THRESHOLD_SEC + 1)
    }

    @AfterEach
    fun stopPlatform() {
        // Clients are stopped first, so their timers end before the server they call goes away.
        clients.forEach { it.stop() }
        server.stop(0)
    }

    @Test
    fun `api client logs in, refreshes on its timer, sends typed requests and uses a passive token`() {
        val api = client()
        api.start()
        val first = api.jwtToken.value
        assertEquals("acme", SignedJWT.parse(first).jwtClaimsSet.getStringClaim("org"))
        val body = UserSecret.newBuilder().setName("x").build()
        val answers = runBlocking {
            listOf(api.get(secretsUri, UserSecretList.getDefaultInstance()),
                api.post(secretsUri, body, UserSecretList.getDefaultInstance()),
                api.put(secretsUri, body, UserSecretList.getDefaultInstance()))
        }
        // GET, POST and PUT all hit the secrets route and each gets the same list back.
        answers.forEach { assertEquals(listOf("alice", "pa55-word"), it.userSecretsList.map { s -> s.value }) }

        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 200 ms for up to 10 s until the timer has swapped in a new token.
        while (api.jwtToken.value == first && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertNotEquals(first, api.jwtToken.value)

        val passive = client("")
        // This client is given a token rather than a key, and it still reads the secrets with that
        // token.
        passive.startPassive(JWT.newBuilder().setToken(api.jwtToken.value).build())
        assertEquals(2, runBlocking { passive.get(secretsUri, UserSecretList.getDefaultInstance()) }.userSecretsCount)
    }

    @Test
    fun `refusals of the platform reach the caller`() {
        // A key the platform does not know fails at start.
        assertThrows<TokenRefreshException> { client("wrong").start() }
        val forged = client("")
        // "a.b.c" is accepted by startPassive, but the platform refuses it with 401.
        forged.startPassive(JWT.newBuilder().setToken("a.b.c").build())
        val refused = assertThrows<Exception> { runBlocking { forged.get(secretsUri, UserSecretList.getDefaultInstance()) } }
        assertTrue(refused.message!!.contains("401"), refused.message)
        val e = assertThrows<Exception> { client().assetManagerClient().getRawAsset("acme", com.galbevio.nest.HostedAssetMessages.HostedAssetType.HAR_FILE, "nope") }
        // A missing asset surfaces as an error that names both the status and the asset path.
        assertTrue(e.message!!.contains("404") && e.message!!.contains("/assets/HAR_FILE/nope"), e.message)
    }

    @Test
    fun `hosted OAS, HAR and scripts land in the session folder`() {
        listOf("OPENAPI_SPEC/spec-1", "OPENAPI_SPEC/app-1", "HAR_FILE/har-1", "HAWKSCAN_SCRIPT/script-1")
            .forEach { put("assets/acme/$it", "content of $it") }
        val conf = HawkscanConf.newBuilder().apply {
            // usePlatform adds the app's own spec, so both spec-1 and app-1 are downloaded.
            appBuilder.openApiConfBuilder.setFilePath("hawk://spec-1").setUsePlatform(true)
            hawkBuilder.spiderBuilder.harBuilder.fileBuilder.addPaths("hawk://har-1").addPaths("local.har")
            hawkAddOnBuilder.addScripts(Script.newBuilder().setName("send.js").setType(Script.Type.HTTPSENDER).setPath("hawk://script-1"))
        }.build()
        val session = dir.resolve("session")
        HostedAssetResolver.downloadHostedAssets(conf, session, client(), "acme", "app-1")
        // Scripts land in a folder named for their type and take their configured name, not the
        // asset ID.
        mapOf("openapi/spec-1.oas" to "OPENAPI_SPEC/spec-1", "openapi/app-1.oas" to "OPENAPI_SPEC/app-1",
            "har/har-1.har" to "HAR_FILE/har-1", "scripts/HTTPSENDER/send.js" to "HAWKSCAN_SCRIPT/script-1")
            .forEach { (file, asset) -> assertEquals("content of $asset", session.resolve(file).toFile().readText()) }
        // On Linux, /proc/self/fd lists this process's open files, so any link into the session
        // folder would be a file the downloads left open.
        val openInSession = File("/proc/self/fd").listFiles()!!
            .mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }.filter { it.startsWith(session.toRealPath()) }
        assertEquals(emptyList<Path>(), openInSession)
    }

    @Test
    fun `config is read from hosted and global configs with secrets from the platform`() {
        put("assets/acme/HAWKSCAN_CONFIGURATION/app-1", "app:\n  applicationId: app-1\n  env: dev\n  host: http://localhost:8080\n")
        // The ${SCAN_USER} and ${SCAN_PASS} macros are filled from the platform's secrets.
        put("global-configs/acme/login.yml", "app:\n  authentication:\n    loggedInIndicator: in\n    loggedOutIndicator: out\n" +
                "    usernamePassword:\n      scanUsername: \${SCAN_USER}\n      scanPassword: \${SCAN_PASS}\n" +
                "    cookieAuthorization:\n      cookieNames: [sid]\n")
        val api = client()
        // The trailing lambda supplies the API client.
        val conf = Config.parseGalbeVioYamlFiles(ConfigResolverOptions(listOf("hawk://app-1", "global-config://login"), mapOf(),
            assetManagerClient = api.assetManagerClient())) { api }
        val credentials = conf.app.authentication.usernamePassword
        assertEquals(listOf("app-1", "alice", "pa55-word"), listOf(conf.app.applicationId, credentials.scanUsername, credentials.scanPassword))
        // Filled-in secrets are also registered for redaction in the logs.
        assertTrue(LoggerUtils.redactTokens.value.containsAll(listOf("alice", "pa55-word")))

        val missing = assertThrows<Exception> {
            // An unknown global config fails with its route in the message.
            Config.parseGalbeVioYamlFiles(ConfigResolverOptions(listOf("global-config://none"), mapOf(), assetManagerClient = api.assetManagerClient()))
        }
        assertTrue(missing.message!!.contains("global-configs/none"), missing.message)
    }
}
