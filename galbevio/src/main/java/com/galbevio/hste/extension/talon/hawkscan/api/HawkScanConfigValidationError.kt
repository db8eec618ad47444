/*
 * Carries its own message text while keeping the schema library's error type.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

import java.net.URI
import net.jimblackler.jsonschemafriend.Schema
import net.jimblackler.jsonschemafriend.ValidationError

/**
 * A field rule broken by a parsed config, reported like a schema error at the field's path.
 */
class HawkScanConfigValidationError(uri: URI, document: Any, schema: Schema, private val text: String) :
    ValidationError(uri, document, schema) {

    /**
     * The given text replaces the library's own message.
     */
    override fun getMessage(): String = text
}
