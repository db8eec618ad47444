/*
 * Tests OpenAPICheckHelper, which maps a scanned HttpMessage to a path, path item and operation of
 * one or more OpenAPI specs. The fixture spec serves /users, /users/{id} and
 * /users/{id}/items/{itemId} behind the server base /api/v1. The tests expect that base path to be
 * stripped from the request path, templates to match only for the request's method, and specs to
 * be searched in list order.
 */
package com.galbevio.hste.extension.talon.hawkscan.checks

import com.galbevio.hste.extension.openapi.converter.swagger.OperationModel
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.servers.Server
import io.swagger.v3.oas.models.servers.ServerVariable
import io.swagger.v3.oas.models.servers.ServerVariables
import org.apache.commons.httpclient.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.parosproxy.paros.network.HttpMessage
import org.parosproxy.paros.network.HttpRequestHeader

class OpenAPICheckHelperTest {
    private val base = "http://localhost:8080/api/v1"
    private val users = Operation().operationId("listUsers")
    private val getUser = Operation().operationId("getUser")
    private val getItem = Operation().operationId("getItem")
    /**
     * The DELETE operation on /users/{id} gives one path a second method;
     * templatesMatchForTheRequestMethodOnly relies on it.
     */
    private val paths = Paths()
        .addPathItem("/users", PathItem().get(users))
        .addPathItem("/users/{id}", PathItem().get(getUser).delete(Operation()))
        .addPathItem("/users/{id}/items/{itemId}", PathItem().get(getItem))
    private val api = OpenAPI().servers(listOf(Server().url(base))).paths(paths)

    /**
     * The true flag of the commons-httpclient URI constructor marks the string as already escaped.
     */
    private fun msg(method: String, url: String) = HttpMessage(HttpRequestHeader(method, URI(url, true)))

    @Test
    fun findsPathItemOperationAndSnippetBehindTheBasePath() {
        val helper = OpenAPICheckHelper(mapOf(("$base/users/7" to "GET") to OperationModel("/users/{id}")), listOf(api))
        val m = msg("GET", "$base/users")
        // getPathKey is expected to give /users once /api/v1 is removed. assertSame checks that
        // getPathItem returns the very PathItem object held in paths.
        assertSame(paths["/users"], helper.getPathItem(helper.getPathKey(m)))
        assertSame(users, helper.getOperation(m))
        val json = """{"paths":{"/users":{"get":{"operationId":"listUsers"}}}}"""
        // The specs are passed as JSON text. The result pairs the matching path item's JSON with
        // its path. The first spec has no paths, so the second one supplies the snippet.
        assertEquals("""{"get":{"operationId":"listUsers"}}""" to "/users", helper.getSnippetFromAllSpecs(m, listOf("{}", json)))
        assertSame(getUser, helper.getOperation(msg("GET", "$base/users/7")))
        // /users has only GET, so a POST is expected to find no operation rather than another
        // method's.
        assertNull(helper.getOperation(msg("POST", "$base/users")))
    }

    @Test
    fun laterSpecsAreSearchedWhenTheFirstLacksThePath() {
        val other = OpenAPI().servers(listOf(Server().url(base))).paths(Paths().addPathItem("/other", PathItem().get(Operation())))
        // other comes first and has no /users, so the lookup has to go on to api to find
        // listUsers.
        val helper = OpenAPICheckHelper(null, listOf(other, api))
        assertSame(users, helper.getOperation(msg("GET", "$base/users")))
        // Only the two-parameter template is expected, not /users or /users/{id}, although both
        // are prefixes of the request path.
        assertEquals(mapOf("/users/{id}/items/{itemId}" to getItem), helper.getSpecPaths(msg("GET", "$base/users/7/items/3")))
    }

    @Test
    fun serverVariablesTakeTheirDefaults() {
        val variables = ServerVariables().addServerVariable("scheme", ServerVariable()._default("http"))
            .addServerVariable("basePath", ServerVariable()._default("api/v1"))
        val helper = OpenAPICheckHelper(null, listOf(OpenAPI().servers(listOf(Server().url("{scheme}://localhost/{basePath}").variables(variables))).paths(paths)))
        assertEquals("/users/7", helper.sanitizePath(msg("GET", "$base/users/7")))
    }

    @Test
    fun basePathSlashIsKept() {
        val helper = OpenAPICheckHelper(null, listOf(OpenAPI().servers(listOf(Server().url("http://localhost/"))).paths(paths)))
        assertEquals("/users/7", helper.sanitizePath(msg("GET", "http://localhost/users/7")))
    }

    @Test
    fun templatesMatchForTheRequestMethodOnly() {
        val helper = OpenAPICheckHelper(null, listOf(api))
        assertEquals(mapOf("/users/{id}/items/{itemId}" to getItem), helper.getSpecPaths(msg("GET", "$base/users/7/items/3")))
        // findInOpenApiSpec takes an already stripped path and a method. DELETE finds /users/{id}
        // because that template has a DELETE operation.
        assertEquals(setOf("/users/{id}"), helper.findInOpenApiSpec("/users/7", "DELETE", api)!!.keys)
        // /users/{id} has no PUT, so the result is an empty map, not null.
        assertEquals(emptyMap<String, Operation?>(), helper.findInOpenApiSpec("/users/7", "PUT", api))
        // Lower-case "get" also finds nothing, so the method is compared case-sensitively against
        // the upper-case names.
        assertEquals(emptyMap<String, Operation?>(), helper.findInOpenApiSpec("/users/7", "get", api))
    }
}
