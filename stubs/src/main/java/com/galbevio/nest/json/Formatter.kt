// Stands in for the maker's JSON formatter for its protobuf messages, written from its callers.
package com.galbevio.nest.json

import com.google.protobuf.util.JsonFormat

object Formatter {
    /** Unknown fields are skipped here; the schema reports them as warnings. */
    fun parser(): JsonFormat.Parser = JsonFormat.parser().ignoringUnknownFields()

    fun printer(): JsonFormat.Printer = JsonFormat.printer()
}
