/*
 * Loads redaction tokens into the shared LoggerUtils list when Log4j builds this rewrite policy,
 * then rebuilds each log event with its formatted message passed through LoggerUtils.redact. The
 * factory reads the file named by hawkscan.redactionTokens, deletes it and clears the property, so
 * tokens load once per setting of the property.
 */
package com.galbevio.hste.logger

import java.nio.file.Path
import kotlinx.atomicfu.getAndUpdate
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.impl.Log4jLogEvent
import org.apache.logging.log4j.message.SimpleMessage

@Plugin(
    name = "HawkScanRedactPolicy",
    category = "Core",
    elementType = "rewritePolicy",
    printObject = true
)
class HawkScanRedactPolicy : RewritePolicy {

    companion object {
        @JvmStatic
        @PluginFactory
        fun createRedactPolicy(): HawkScanRedactPolicy {

            if (System.getProperties().containsKey("hawkscan.redactionTokens")) {
                val redactValueFile = Path.of(System.getProperty("hawkscan.redactionTokens")).toFile()
                val redactValues = redactValueFile.readLines()
                // Swaps the whole list at once, so a concurrent rewrite sees either the old or the
                // new tokens.
                LoggerUtils.redactTokens.getAndUpdate { _ -> redactValues }

                redactValueFile.delete()
                // A later reconfigure keeps the tokens in memory instead of reading the deleted file.
                System.clearProperty("hawkscan.redactionTokens")
            }
            return HawkScanRedactPolicy()
        }
    }

    override fun rewrite(source: LogEvent?): LogEvent? {
        return if (source != null) {
                // A copy of the event; when it has no formatted message, the original message is
                // kept.
                Log4jLogEvent.Builder(source)
                .also { builder ->
                    source.message?.formattedMessage?.let { msg ->
                        builder.setMessage(SimpleMessage(LoggerUtils.redact(msg, LoggerUtils.redactTokens.value)))
                    }
                }
                .build() ?: source
        } else source
    }
}
