/*
 * Drives the document-reading tool through its executor the way the model would call it. Documents
 * are read from JSON files in a temporary directory, and app access is answered by a StandInServer
 * that grants the random tenant only the drive app. A second test calls the keyword snippet
 * extractor directly.
 */
package de.braretix.ai.business.tool

import de.braretix.ai.authorization.AuthorizationService
import de.braretix.ai.business.AssistantEventEmitter
import de.braretix.ai.business.CachedDocumentProvider
import de.braretix.ai.business.RefNumberProvider
import de.braretix.ai.config.ToroConnector
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.TenantId
import de.braretix.ai.util.KeywordSnippetExtractor
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.standin.StandInServer
import de.braretix.standin.StandInSettings
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.invocation.InvocationContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.web.reactive.function.client.ExchangeFilterFunction
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Sinks
import tools.jackson.databind.json.JsonMapper
import java.io.File
import java.util.UUID

class DocumentReadingTest {
    private val mapper = JsonMapper.builder().build()

    private fun tool(dir: File): JustInspectDocumentTool {
        // The filter passes every request through unchanged, so calls reach the local server as
        // they are.
        val toro = ToroConnector(WebClient.builder(), ExchangeFilterFunction { request, next -> next.exchange(request) }, "http://localhost:${toroServer.port}")
        val auth = AuthContext(ProfileId(1), TenantId(TENANT), toro, AuthorizationService(PermissionRequestConnector("")))
        val documents = CachedDocumentProvider(auth, SearchServiceInternalConnector(dir.path))
        // Events the tool emits go into a unicast sink that nothing here reads.
        return JustInspectDocumentTool(AssistantEventEmitter.createEmitter(Sinks.many().unicast().onBackpressureBuffer()), documents, RefNumberProvider(), mapper)
    }

    /**
     * Serialises the arguments to JSON and runs them through the tool's executor under its tool
     * name, returning the execution result.
     */
    private fun JustInspectDocumentTool.read(arguments: Map<String, Any>) =
        executor().executeWithContext(ToolExecutionRequest.builder().name("read_internal_document").arguments(mapper.writeValueAsString(arguments)).build(), InvocationContext.builder().build())

    @Test
    fun `pages are clamped and keyword search returns snippets around the matches`(@TempDir dir: File) {
        // The text is 45,000 characters with "Needle " at offsets 100 to 106; the six-letter match
        // is reported as "100-106", an end-exclusive range.
        val text = "a".repeat(45_000).replaceRange(100, 107, "Needle ")
        File(dir, "doc.json").writeText(mapper.writeValueAsString(mapOf("id" to "DRIVE_DOCUMENT,$DOCUMENT", "app" to "DRIVE", "title" to "Big", "content" to text)))
        val tool = tool(dir)
        // Page 9 of a three-page document is clamped to page 3, and the leading space in the
        // resource id is accepted; the result reports its offsets and page 2 as the previous page.
        val page = tool.read(mapOf("resourceId" to " DRIVE_DOCUMENT,$DOCUMENT", "mode" to "PAGE", "page" to 9))
        val pageJson = mapper.readTree(page.resultText())
        assertEquals(listOf("3", "3", "39872-45000", "2"), listOf("page", "totalPages", "offsets", "previousPage").map { pageJson.path(it).asString() })
        // A page read yields evidence whose ref id ends in that page's section key.
        assertEquals("tool:just_inspect_document:DRIVE_DOCUMENT,$DOCUMENT:page-3", (page.result() as Evidence).refId.value)
        // The padded lower-case query still finds "Needle" once.
        val keyword = tool.read(mapOf("resourceId" to "DRIVE_DOCUMENT,$DOCUMENT", "mode" to "KEYWORD_SEARCH", "query" to "  needle "))
        val keywordJson = mapper.readTree(keyword.resultText())
        assertEquals(1, keywordJson.path("totalMatches").asInt())
        assertEquals("100-106", keywordJson.path("snippets").get(0).path("matchOffsets").asString())
        // No match gives a message and no evidence; an unknown document id gives a load-failure
        // message rather than an exception.
        val none = tool.read(mapOf("resourceId" to "DRIVE_DOCUMENT,$DOCUMENT", "mode" to "KEYWORD_SEARCH", "query" to "haystack"))
        assertEquals("No keyword matches were found in the document.", mapper.readTree(none.resultText()).path("message").asString())
        assertNull(none.result())
        val unknown = tool.read(mapOf("resourceId" to "DRIVE_DOCUMENT,${UUID.randomUUID()}", "mode" to "PAGE"))
        assertEquals("Document could not be loaded.", mapper.readTree(unknown.resultText()).path("message").asString())
    }

    @Test
    fun `keyword snippets merge close matches and count every match`() {
        val text = "Alpha beta. Gamma delta alpha. " + "x".repeat(200) + " ALPHA end."
        // The lone "a" term is ignored, and "alpha" matches three times regardless of case; the
        // two close matches share one snippet and the far "ALPHA" forms the second.
        val close = KeywordSnippetExtractor.extract(text, "alpha a", 20, 0)
        assertEquals(3, close.totalMatches)
        assertEquals(2, close.snippets.size)
        assertEquals(listOf("alpha"), close.snippets[0].matchedTerms.distinct())
        assertEquals(0, KeywordSnippetExtractor.extract(text, " a ", 20).totalMatches)
        // With 10_000 instead of 20, all matches land in one snippet.
        assertEquals(1, KeywordSnippetExtractor.extract(text, "alpha", 10_000).snippets.size)
    }

    companion object {
        private val TENANT = UUID.randomUUID()
        private val DOCUMENT = UUID.randomUUID()
        /**
         * Grants only the random TENANT the "drive" app, with every other setting empty.
         */
        private val toroServer = StandInServer(StandInSettings(mapOf(TENANT to listOf("drive")), emptySet(), emptyList(), emptySet())).start()

        @JvmStatic
        @AfterAll
        fun stop() = toroServer.stop()
    }
}
