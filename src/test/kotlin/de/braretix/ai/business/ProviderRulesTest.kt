/*
 * Unit tests for provider handling without Spring. A catalog is built from two configured
 * providers and one recommended-model entry. A provider client lists models from a local JDK HTTP
 * server that answers each path with a chosen status and body; the server starts when the
 * companion object is initialised and stops after all tests.
 */
package de.braretix.ai.business

import com.sun.net.httpserver.HttpServer
import de.braretix.ai.exception.LlmProviderException
import de.braretix.ai.model.LlmApiType
import de.braretix.ai.model.LlmProviderErrorType
import de.braretix.ai.model.LlmSettings
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import java.net.ServerSocket

class ProviderRulesTest {
    /**
     * The first provider has its own models URL and API type; the second has only a base URL whose
     * host differs from the first only in case.
     */
    private val catalog = LlmProviderCatalog(LlmProviderProperties().apply {
        providers = listOf(
            LlmProviderConfig("first", "First", "http://host/v1", LlmApiType.MISTRAL, modelsBaseUrl = "http://models/v1"),
            LlmProviderConfig("second", "Second", "http://HOST/v1/special"),
        )
        // The entry names the provider in upper case, yet "first" is still marked as supporting
        // recommended models.
        recommendedModels = listOf(RecommendedModelConfig("FIRST", listOf("m1")))
    })
    private val client = LlmProviderClient(ChatModelFactory(catalog, false), catalog)

    private fun errorOf(path: String) =
        assertThrows<LlmProviderException> { client.listModels("http://localhost:${server.address.port}$path", "key") }.errorType

    @Test
    fun `provider errors map to their types by status, body and transport`() {
        assertEquals(LlmProviderErrorType.BAD_CREDENTIALS, errorOf("/401"))
        // A 401 whose message mentions missing scopes counts as a scope problem, not bad
        // credentials, so the body matters as well as the status.
        assertEquals(LlmProviderErrorType.MISSING_SCOPES, errorOf("/401-scope"))
        assertEquals(LlmProviderErrorType.MISSING_SCOPES, errorOf("/403"))
        assertEquals(LlmProviderErrorType.MODEL_NOT_FOUND, errorOf("/404"))
        assertEquals(LlmProviderErrorType.RATE_LIMITED, errorOf("/429"))
        assertEquals(LlmProviderErrorType.SERVER_ERROR, errorOf("/502"))
        assertEquals(LlmProviderErrorType.UNKNOWN, errorOf("/400"))
        // An HTML 404 counts as an invalid response, not a missing model, and so does an
        // unparseable 200 body.
        assertEquals(LlmProviderErrorType.INVALID_RESPONSE, errorOf("/html"))
        assertEquals(LlmProviderErrorType.INVALID_RESPONSE, errorOf("/broken"))
        // Binds a free port and closes it at once, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(LlmProviderErrorType.URL_NOT_RESOLVABLE,
            assertThrows<LlmProviderException> { client.listModels("http://localhost:$closedPort/v1", "key") }.errorType)
    }

    @Test
    fun `the catalog resolves providers, urls and model listings`() {
        // Scheme and host case are ignored, so both base URLs prefix this URL, and "first" is
        // returned rather than the longer "second".
        assertEquals("first", catalog.resolveProviderId("HTTP://host/v1/special/x"))
        assertEquals("CUSTOM", catalog.resolveProviderId("http://elsewhere/v1"))
        // Provider ids match without regard to case, and a predefined provider's own URL wins over
        // the one in the settings. Only CUSTOM uses the given URL and requires one; an unknown id
        // is a state error.
        assertEquals("http://host/v1", catalog.resolveUrl(LlmSettings("First", "ignored", "k", "m")))
        assertEquals("http://own/v1", catalog.resolveUrl(LlmSettings("custom", "http://own/v1", "k", "m")))
        assertThrows<IllegalArgumentException> { catalog.resolveUrl(LlmSettings("CUSTOM", null, "k", "m")) }
        assertThrows<IllegalStateException> { catalog.resolveUrl(LlmSettings("gone", null, "k", "m")) }
        // A predefined provider lists models at its own models URL with its own API type; an
        // unmatched URL lists at itself with OPENAI.
        assertEquals(LlmModelListing("http://models/v1", LlmApiType.MISTRAL), catalog.resolveModelListing("http://host/v1"))
        assertEquals(LlmModelListing("http://elsewhere/v1", LlmApiType.OPENAI), catalog.resolveModelListing("http://elsewhere/v1"))
        assertEquals(listOf(true, false, false), catalog.listProviders().map { (it as? de.braretix.ai.model.LlmProvider.Predefined)?.supportsRecommendedModel ?: false })
        // A configured id equal to "CUSTOM", ignoring case, is refused.
        assertThrows<IllegalArgumentException> {
            LlmProviderProperties().apply { providers = listOf(LlmProviderConfig("Custom", "C", "http://c")) }.validateNoCustomIdClash()
        }
        // A provider without a recommended entry has no recommended model to resolve.
        assertThrows<IllegalArgumentException> { client.resolveRecommendedModel(LlmSettings("second", null, "k", "")) }
    }

    companion object {
        private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = when (exchange.requestURI.path.removeSuffix("/models")) {
                    "/401" -> 401 to """{"error":{"message":"Invalid key"}}"""
                    "/401-scope" -> 401 to """{"error":{"message":"Missing scopes: model.read"}}"""
                    "/403" -> 403 to """{"error":{"message":"Forbidden"}}"""
                    "/404" -> 404 to """{"error":{"message":"No such model"}}"""
                    "/429" -> 429 to """{"error":{"message":"Slow down"}}"""
                    "/502" -> 502 to """{"error":{"message":"Bad gateway"}}"""
                    "/html" -> 404 to "<html><body>Not an API</body></html>"
                    "/broken" -> 200 to "{not json"
                    else -> 400 to """{"error":{"message":"Bad request"}}"""
                }
                // The content length is the character count, which matches the byte count because
                // every body here is ASCII.
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }

        @JvmStatic
        @AfterAll
        fun stop() = server.stop(0)
    }
}
