package com.galbevio.hste.logger

import java.io.File
import kotlinx.atomicfu.atomic
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext

object LoggerUtils {

    // This chould be set with a file containing values that need to be
    // redacted from log messages. Loading of data is done in the HawkScanRedactPolicy
    // class
    val redactTokens = atomic<List<String>>(emptyList())

    // Replacement text for values redacted from log messages
    const val REDACTED = "[REDACTED]"
    const val REDACTED_HEADER = "X-REDACTED: true"

    val ctx = LogManager.getContext(false) as LoggerContext


    fun saveTokens(file:File) {
        if (file.exists()) {
            file.delete()
        }
        // One token per line, the format createRedactPolicy reads back with readLines; an empty
        // list gives an empty file.
        file.writeText(redactTokens.value.joinToString(System.lineSeparator()))
    }
    fun setHawkScanLogLevel(level: String) {
        System.setProperty("hawkscan.loglevel", level.uppercase())
        // Reconfiguring rebuilds the logging configuration so the new property value takes effect.
        ctx.reconfigure()
    }


    fun enableVerboseLogging() {
        // Verbose logging gets the current HawkScan level, INFO when none or an unknown one was set.
        System.setProperty("verbose.loglevel", getHawkScanLogLevel().name())
        ctx.reconfigure()
    }

    fun getHawkScanLogLevel(): Level {
        return Level.toLevel(System.getProperty("hawkscan.loglevel", "INFO").uppercase(), Level.INFO)
    }

    // Tokens are applied from last to first, each on the already redacted text, in any letter
    // case; empty tokens are skipped
    fun redact(text: String, tokens: List<String>, redaction: String = REDACTED): String {
        return tokens.foldRight(text) { token, result ->
            if (token.isNotEmpty() && result.lowercase().contains(token.lowercase())) {
                result.replace(token, redaction, ignoreCase = true)
            } else result
        }
    }
}
