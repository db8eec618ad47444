/*
 * Renders a validation error as its URI fragment, or as its message when the URI or fragment is
 * null.
 */
package com.galbevio.hste.extension.talon.config

import net.jimblackler.jsonschemafriend.ValidationError

internal object ValidationErrorText : (ValidationError) -> CharSequence {
    override fun invoke(error: ValidationError): CharSequence = error.uri?.fragment ?: error.message
}
