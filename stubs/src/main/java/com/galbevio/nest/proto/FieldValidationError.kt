// Stands in for the maker's field rule error, written from its callers.
package com.galbevio.nest.proto

/** [path] is a JSON pointer fragment such as "#/app/includePaths". */
data class FieldValidationError(val field: String, val message: String, val path: String)
