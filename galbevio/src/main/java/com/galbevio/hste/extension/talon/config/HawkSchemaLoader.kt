/*
 * Serves the JSON Schema meta-schemas from classpath resources instead of fetching them over the
 * network. Each bundled spec is read as UTF-8 text when the loader is constructed, so a missing
 * resource makes construction throw IllegalStateException. load compares the exact URI string
 * against known 2019-09 and draft-04 addresses and returns the preloaded text. Any other URI goes
 * through loadFromCache, which sets cacheCalled and delegates to the base CacheLoader.
 */
package com.galbevio.hste.extension.talon.config

import java.net.URI
import net.jimblackler.jsonschemafriend.CacheLoader

/**
 * Custom CacheLoader that serves bundled schemas locally instead of fetching
 * them from json-schema.org. Any other URI falls back to the regular cache loader.
 */
open class HawkSchemaLoader : CacheLoader() {

    // 2019-09 sub-schemas
    val schema2019Spec = load2019SchemaSpec("schema.json")
    private val schema2019Core = load2019SchemaSpec("core.json")
    private val schema2019Applicator = load2019SchemaSpec("applicator.json")
    private val schema2019MetaData = load2019SchemaSpec("meta-data.json")
    private val schema2019Validation = load2019SchemaSpec("validation.json")
    private val schema2019Content =     load2019SchemaSpec("content.json")
    private val schema2019Format =      load2019SchemaSpec("format.json")

    // draft-04
    private val schemaDraft04Core = loadSchemaSpec("/jsonschema/schema/draft-04-schema.json")

    /**
     * Builds an absolute resource path, e.g. "core.json" becomes
     * "/jsonschema/schema/2019-09/core.json".
     */
    private fun load2019SchemaSpec(filename: String): String {
        val path = "/jsonschema/schema/2019-09/$filename"
        return loadSchemaSpec(path)
    }

    /**
     * The leading slash resolves the path from the classpath root; use closes the stream, and a
     * null stream (resource absent) becomes the exception.
     */
    private fun loadSchemaSpec(filename: String): String =
        HawkSchemaLoader::class.java.getResourceAsStream(filename)
            ?.use { it.readAllBytes() }
            ?.toString(Charsets.UTF_8)
            ?: throw IllegalStateException("could not find $filename")

    fun loadFromCache(
        uri: URI,
        cacheSchema: Boolean,
    ): String {
        // Records that at least one URI fell through to the base loader; nothing in this class
        // resets it.
        cacheCalled = true
        return super.load(uri, cacheSchema)
    }

    var cacheCalled = false

    override fun load(uri: URI, cacheSchema: Boolean): String = when (uri.toString()) {
        // 2019-09
        "https://json-schema.org/draft/2019-09/schema" -> schema2019Spec
        "http://json-schema.org/draft/2019-09/schema#" -> schema2019Spec

        "https://json-schema.org/draft/2019-09/meta/core" -> schema2019Core
        "https://json-schema.org/draft/2019-09/meta/applicator" -> schema2019Applicator
        "https://json-schema.org/draft/2019-09/meta/meta-data" -> schema2019MetaData
        "https://json-schema.org/draft/2019-09/meta/validation" -> schema2019Validation
        "https://json-schema.org/draft/2019-09/meta/content" -> schema2019Content
        "https://json-schema.org/draft/2019-09/meta/format" -> schema2019Format

        // draft-04
        "http://json-schema.org/draft-04/schema" -> schemaDraft04Core
        "https://json-schema.org/draft-04/schema" -> schemaDraft04Core
        "http://json-schema.org/draft-04/schema#" -> schemaDraft04Core
        "https://json-schema.org/draft-04/schema#" -> schemaDraft04Core

        else -> loadFromCache(uri, cacheSchema)
    }
}
