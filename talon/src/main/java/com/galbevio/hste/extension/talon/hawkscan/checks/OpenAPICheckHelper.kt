/*
 * Maps an intercepted HTTP request onto the OpenAPI specs it belongs to. The request URI and
 * method are looked up in requestMap for a spec path template, each spec's server base path is
 * stripped, and the result keys into the specs' paths to yield a PathItem, the method's Operation
 * or the raw JSON snippet. Specs are tried in list order and the first hit wins; either
 * constructor argument may be null, and lookups then fall back to the request path or return null
 * or empty.
 */
package com.galbevio.hste.extension.talon.hawkscan.checks

import com.galbevio.hste.extension.openapi.converter.swagger.OperationModel
import io.swagger.models.HttpMethod
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.apache.commons.httpclient.URI
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.parosproxy.paros.network.HttpMessage

/**
 * requestMap is keyed by the full request URI string, as produced by URI.toString, paired with the
 * HTTP method name.
 */
class OpenAPICheckHelper(
    val requestMap: Map<Pair<String, String>, OperationModel>?,
    val openAPis: List<OpenAPI>?
) {

    protected val LOG: Logger = LogManager.getLogger(this::class.java)

    /**
     * Without a URI or method the raw request path is returned unchanged; otherwise the template
     * path from requestMap, or the URI string itself when there is no entry, is re-parsed with
     * commons-httpclient URI so that only its path is kept before base paths are removed.
     */
    fun getPathKey(msg: HttpMessage?): String? {
        var lookUpPath = msg?.requestHeader?.uri?.path
        LOG.debug("Here is our look up path $lookUpPath")
        msg?.requestHeader?.uri?.let {
            LOG.debug("THis is our url $it")
            msg.requestHeader.method?.let { method ->
                LOG.debug("THis is our url $it and our method $method")
                val url = getOpenAPIPath(it.toString(), method)
                LOG.debug("We found a url $url")
                lookUpPath = removeBasePath(URI(url, false).path)
                LOG.debug("And now this is our path: ${lookUpPath}")
            }

        }
        return lookUpPath

    }

    fun getOperationModel(
        path: String, method: String
    ) = requestMap?.get(Pair(path, method))

    fun getOpenAPIPath(path: String, method: String): String =
        getOperationModel(path, method)?.path ?: path

    /**
     * When msg is null the lookup path stays null, so getPathItem and this method both return
     * null.
     */
    fun getOperation(msg: HttpMessage?): Operation? {
        var lookUpPath = msg?.requestHeader?.uri?.path
        LOG.debug("Here is our look up path $lookUpPath")

        msg?.let {
            lookUpPath = getPathKey(msg)
        }

        val pathItem = getPathItem(lookUpPath)
        return pathItem?.let {
            LOG.debug("path item? ${pathItem}")
            getMethodOperation(it, msg?.requestHeader?.method)
        }
    }

    fun getPathItem(path: String?): PathItem? {
        if(path == null) return null
        LOG.debug("updated path $path")
        // The first spec that defines the path wins.
        return openAPis?.firstNotNullOfOrNull { it.paths?.get(path) }
    }

    fun getMethodOperation(
        path: PathItem,
        method: String?
    ): Operation? {
        // The method must equal the enum name exactly, so "get" or TRACE gives null.
        return when (method) {
            HttpMethod.GET.name -> path.get
            HttpMethod.POST.name -> path.post
            HttpMethod.PUT.name -> path.put
            HttpMethod.DELETE.name -> path.delete
            HttpMethod.HEAD.name -> path.head
            HttpMethod.OPTIONS.name -> path.options
            HttpMethod.PATCH.name -> path.patch
            else -> null
        }
    }

    /**
     * Each JSON spec is parsed in list order and the first one holding a snippet for the path key
     * wins; with no match or a null list the result is "{}" with the key.
     */
    fun getSnippetFromAllSpecs(
        msg: HttpMessage?,
        openAPIJson: List<String>?
    ): Pair<String, String?> {
        val pathKey = getPathKey(msg)
        val snippet = openAPIJson?.map {
            getOpenAPISnippet(pathKey, it)
        }?.firstOrNull { schema -> schema.first.isNotEmpty() }

        return snippet ?: Pair("{}", pathKey)
    }

    private fun getOpenAPISnippet(pathKey: String?, openAPIJson: String?): Pair<String, String?> {
        val jsonObject = Json.parseToJsonElement(openAPIJson ?: "{}")
        val jsonPaths = jsonObject.jsonObject["paths"]
        val jsonSnippet = jsonPaths?.jsonObject?.get(pathKey)

        // A missing path yields an empty string, which getSnippetFromAllSpecs treats as no match.
        return Pair(jsonSnippet?.toString() ?: "", pathKey)
    }

    // Strips the path of each spec's first server URL, its variables set to their defaults, from the given path
    private fun removeBasePath(path: String?): String {
        if(path == null) return ""
        // A server URL such as "/api/{version}" with default "v1" becomes "/api/v1"; a variable
        // without a default becomes empty, and a spec without servers contributes "".
        val basePaths = openAPis?.map { spec ->
            val server = spec.servers?.get(0)
            server?.url?.let { uri ->
                java.net.URI(uri.replace(Regex("\\{(.*?)}")) { v -> server.variables?.get(v.groupValues[1])?.default ?: "" }).path
            } ?: ""
        }
        var sanitized: String = path
        // Each base is removed from the result of the previous one, so prefixes from several specs
        // can be stripped in turn.
        basePaths?.forEach {
            // A base of "/" is skipped because removing it would leave a relative path. Any
            // other base is removed as a prefix, so "/api/v1/users" becomes "/users".
            if(it != "/") {
                sanitized = sanitized.removePrefix(it)
            }
        }
        return sanitized
    }

    fun sanitizePath(msg: HttpMessage?): String {

        return removeBasePath(msg?.requestHeader?.uri?.path)

    }

    /**
     * Unlike getPathKey, this uses the raw request path without the requestMap lookup.
     */
    fun getSpecPaths(msg: HttpMessage?): Map<String, Operation?> {
        val path = sanitizePath(msg)
        val method = msg?.requestHeader?.method
        // The first spec with a matching path wins.
        return openAPis?.map { findInOpenApiSpec(path, method, it) }?.firstOrNull { !it.isNullOrEmpty() } ?: emptyMap()
    }

    fun findInOpenApiSpec(
        path: String,
        method: String?,
        openApi: OpenAPI
    ): Map<String, Operation?>? {
        // An exact key match returns one entry even when that path has no operation for the
        // method.
        openApi.paths[path]?.let {
            return mapOf(Pair(path, getMethodOperation(it, method)))
        }

        // Otherwise every template whose regex matches and which defines the method is kept, so
        // the map may hold several entries or none.
        val filteredPaths = openApi.paths.filter { (key, value) ->
            Regex(pathRegex(key)).matches(path)
                && when (method) {
                HttpMethod.GET.name -> value.get != null
                HttpMethod.POST.name -> value.post != null
                HttpMethod.PUT.name -> value.put != null
                HttpMethod.DELETE.name -> value.delete != null
                HttpMethod.HEAD.name -> value.head != null
                HttpMethod.OPTIONS.name -> value.options != null
                HttpMethod.PATCH.name -> value.patch != null
                else -> false
            }
        }
        return filteredPaths.mapValues { (_, value) -> getMethodOperation(value, method) }
    }

    // Turns a spec path template into a regex, replacing "{...}" placeholders
    fun pathRegex(key: String): String = if (key.endsWith("}")) {
        // "/users/{id}" becomes "/users/[^/]+$", matching "/users/42" but not "/users/42/x"; a
        // template with text after its last placeholder uses ".+", which can span slashes.
        key.replace(Regex("\\{.*?}"), "[^/]+") + "$"
    } else {
        key.replace(Regex("\\{.*?}"), ".+") + "$"
    }
}
