/*
 * Keeps one shared printer that omits insignificant whitespace, so each call yields compact JSON
 * from a protobuf message.
 */
package com.galbevio.hste.extension.talon.config

import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.util.JsonFormat

object HawkScanConfigFormatter {
    private val printer: JsonFormat.Printer = JsonFormat.printer().omittingInsignificantWhitespace()

    fun printer(): JsonFormat.Printer = printer

    fun print(message: MessageOrBuilder): String = printer.print(message)
}
