/*
 * Tests `LoggerUtils` redaction and level control. The first test starts `main` in a child JVM
 * with the current classpath and a token-file property, so the shipped log4j configuration loads
 * from scratch and its output can be read. The other tests change `LoggerUtils.redactTokens`,
 * system properties and the shared logger context directly in this JVM. The last one restores them
 * afterwards.
 */
package com.galbevio.hste.logger

import java.io.File
import java.nio.file.Files
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggerUtilsTest {

    companion object {
        // Run in a JVM of its own by the redaction test, as a program using the shipped configuration.
        @JvmStatic
        fun main(args: Array<String>) {
            // Logs the token at info, then a debug line that the starting level must drop, and a
            // debug line after raising the level, which must appear with the token redacted.
            val logger = LogManager.getLogger("com.galbevio.hste.Demo")
            logger.info("login with s3cret-token")
            logger.debug("debug before")
            LoggerUtils.setHawkScanLogLevel("debug")
            logger.debug("debug after, s3cret-token")
        }
    }

    @Test
    fun `shipped configuration redacts tokens from the token file and follows the level`() {
        val tokens = Files.createTempFile("tokens", ".txt").toFile().apply { writeText("s3cret-token\n") }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"),
            "-Dhawkscan.redactionTokens=${tokens.path}", LoggerUtilsTest::class.java.name
        ).redirectErrorStream(true).start()
        // The output is read to the end before `waitFor`, so the child never blocks on a full
        // pipe; stderr is merged into the same stream.
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)

        assertTrue(output.contains("login with [REDACTED]"), output)
        assertTrue(output.contains("debug after, [REDACTED]"), output)
        assertFalse(output.contains("s3cret-token"), output)
        assertFalse(output.contains("debug before"), output)
        assertFalse(tokens.exists())
    }

    @Test
    fun `saved tokens are read back by the policy`() {
        val file = Files.createTempFile("saved", ".txt").toFile()
        // The tokens are saved and then the list is cleared, so the only way they can come back is
        // `createRedactPolicy` reading the file named by the property, which it is also expected
        // to delete.
        LoggerUtils.redactTokens.value = listOf("one", "two")
        LoggerUtils.saveTokens(file)
        LoggerUtils.redactTokens.value = emptyList()

        System.setProperty("hawkscan.redactionTokens", file.path)
        HawkScanRedactPolicy.createRedactPolicy()

        assertEquals(listOf("one", "two"), LoggerUtils.redactTokens.value)
        assertFalse(file.exists())
    }

    @Test
    fun `redact applies tokens last to first in any case and skips empty ones`() {
        // Tokens are applied last to first. With ["abc","b"], "b" is replaced first, giving
        // "a[REDACTED]c", so "abc" no longer matches. In the reverse order the whole string goes.
        // Matching ignores case, a third argument replaces the marker, and an empty token is
        // skipped.
        assertEquals("a[REDACTED]c", LoggerUtils.redact("abc", listOf("abc", "b")))
        assertEquals("[REDACTED]", LoggerUtils.redact("abc", listOf("b", "abc")))
        assertEquals("[REDACTED]", LoggerUtils.redact("Secret", listOf("secret")))
        assertEquals("X", LoggerUtils.redact("pw", listOf("pw"), "X"))
        assertEquals("a [REDACTED]", LoggerUtils.redact("a b", listOf("", "b")))
    }

    @Test
    fun `verbose logging takes INFO for an unknown level`() {
        // "loud" is not a level, so verbose logging falls back to INFO. The finally block clears
        // both properties and reconfigures the shared context so the level does not carry into
        // other tests.
        LoggerUtils.setHawkScanLogLevel("loud")
        try {
            LoggerUtils.enableVerboseLogging()
            assertEquals("INFO", System.getProperty("verbose.loglevel"))
        } finally {
            System.clearProperty("hawkscan.loglevel")
            System.clearProperty("verbose.loglevel")
            LoggerUtils.ctx.reconfigure()
        }
    }
}
