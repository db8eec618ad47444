// Stands in for the GalbeVio platform server: sign-in with an API key, token refresh, hosted assets,
// global configurations and secrets, served from a folder (layout in the README):
//   <dir>/apikeys.txt                       "<api-key> <org>" per line
//   <dir>/assets/<org>/<TYPE>/<id>          hosted assets (TYPE as in HostedAssetType)
//   <dir>/global-configs/<org>/<name>.yml   global configurations
//   <dir>/secrets.properties                the user's secrets, name=value
// Start: PlatformServerKt <port> <dir> [token-seconds]; it listens on the loopback address only.
package com.galbevio.platform

import com.google.gson.GsonBuilder
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Date
import java.util.HexFormat
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun main(args: Array<String>) {
    require(args.size >= 2) { "Usage: PlatformServerKt <port> <dir> [token-seconds]" }
    val server = startPlatformServer(args[0].toInt(), Path.of(args[1]), args.getOrNull(2)?.toLong() ?: 3600)
    println("Platform stand-in serving ${args[1]} on http://${server.address.hostString}:${server.address.port}")
}

/** Serves [dir] on [port] of the loopback address (0: any free port); tokens last [tokenSeconds]. */
fun startPlatformServer(port: Int, dir: Path, tokenSeconds: Long = 3600): HttpServer {
    val platform = Platform(dir, tokenSeconds)
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex -> ex.use { platform.handle(it) } }
    server.start()
    return server
}

private class Platform(private val dir: Path, private val tokenSeconds: Long) {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun handle(ex: HttpExchange) {
        val (code, body) = try { route(ex) } catch (e: Exception) { 500 to e.toString() }
        val bytes = when (body) { is ByteArray -> body; is Map<*, *> -> GsonBuilder().disableHtmlEscaping().create().toJson(body).toByteArray(); else -> "$body".toByteArray() }
        println("${ex.requestMethod} ${ex.requestURI.path} -> $code")
        ex.responseHeaders.add("Content-Type", if (body is Map<*, *>) "application/json" else "application/octet-stream")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        if (parts.any { it == ".." || it == "." }) return 400 to "bad path $path"
        if (path == "/api/login") {
            val key = ex.requestHeaders.getFirst("X-ApiKey")
            val org = apiKeys()[key] ?: return 401 to "unknown API key"
            return 200 to mapOf("token" to token(org))
        }
        // Download URLs carry their own signature instead of a platform token.
        if (parts[0] == "files" && parts.size == 4) {
            if (ex.requestURI.rawQuery != "sig=${sign(path)}") return 403 to "bad download signature"
            return file(dir.resolve("assets").resolve(parts[1]).resolve(parts[2]).resolve(parts[3]))
        }
        val org = bearerOrg(ex) ?: return 401 to "missing, invalid or expired bearer token"
        return when {
            path == "/api/token" -> 200 to mapOf("token" to token(org))
            path == "/api/v1/user/secrets" -> {
                val names = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("names=") }
                    ?.removePrefix("names=")?.split(',').orEmpty()
                val secrets = Properties().apply { dir.resolve("secrets.properties").toFile().takeIf { it.exists() }?.reader()?.use { load(it) } }
                200 to mapOf("userSecrets" to names.filter { secrets.containsKey(it) }.map { mapOf("name" to it, "value" to secrets.getProperty(it)) })
            }
            parts.size < 6 || parts.subList(0, 3) != listOf("api", "v1", "org") -> 404 to "no route $path"
            parts[3] != org -> 403 to "the token's organization is $org, not ${parts[3]}"
            parts[4] == "assets" && parts.size == 7 -> {
                if (!Files.isRegularFile(dir.resolve("assets").resolve(org).resolve(parts[5]).resolve(parts[6])))
                    return 404 to "no asset ${parts[5]}/${parts[6]}"
                val files = "/files/$org/${parts[5]}/${parts[6]}"
                200 to mapOf("downloadUrl" to "http://${ex.requestHeaders.getFirst("Host")}$files?sig=${sign(files)}")
            }
            parts[4] == "global-configs" && parts.size == 6 -> file(dir.resolve("global-configs").resolve(org).resolve("${parts[5]}.yml"))
            else -> 404 to "no route $path"
        }
    }

    private fun file(file: Path): Pair<Int, Any> =
        if (Files.isRegularFile(file)) 200 to Files.readAllBytes(file) else 404 to "no file ${dir.relativize(file)}"

    private fun apiKeys(): Map<String, String> = Files.readAllLines(dir.resolve("apikeys.txt"))
        .map { it.trim().split(Regex("\\s+")) }.filter { it.size == 2 && !it[0].startsWith("#") }.associate { it[0] to it[1] }

    private fun token(org: String): String {
        val now = System.currentTimeMillis()
        val claims = JWTClaimsSet.Builder().claim("org", org).issueTime(Date(now))
            .expirationTime(Date(now + tokenSeconds * 1000)).build()
        return SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(MACSigner(secret)) }.serialize()
    }

    /** The organization of a valid, unexpired bearer token; null for any other. */
    private fun bearerOrg(ex: HttpExchange): String? = runCatching {
        val jwt = SignedJWT.parse(ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer "))
        if (jwt.verify(MACVerifier(secret)) && jwt.jwtClaimsSet.expirationTime.after(Date())) jwt.jwtClaimsSet.getStringClaim("org") else null
    }.getOrNull()

    private fun sign(path: String): String = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(path.toByteArray()).let { HexFormat.of().formatHex(it) }
}
