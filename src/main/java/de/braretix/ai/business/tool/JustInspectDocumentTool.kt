/*
 * Exposes a single-document reading tool to a langchain4j chat model. The specification describes
 * the JSON arguments. The executor parses them with Jackson into InspectDocumentRequest, emits a
 * status event, loads the document from CachedDocumentProvider and dispatches on mode to
 * keyword-snippet extraction or fixed-size paging. A successful call builds one Evidence record,
 * which takes a number from the shared RefNumberProvider, and returns it with a JSON text built by
 * renderResult. An unloadable document, blank query, no matches or empty content instead returns a
 * JSON message with no evidence.
 */
package de.braretix.ai.business.tool

import de.braretix.ai.business.AssistantEventEmitter
import de.braretix.ai.business.CachedDocumentProvider
import de.braretix.ai.business.RefNumberProvider
import de.braretix.ai.model.ChatStreamEvent
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.RefId
import de.braretix.ai.util.KeywordSnippetExtractor
import de.braretix.ai.util.getUri

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.invocation.InvocationContext
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import dev.langchain4j.service.tool.ToolExecutionResult
import dev.langchain4j.service.tool.ToolExecutor

import tools.jackson.databind.json.JsonMapper

/**
 * Tool that reads one known internal document, either by keyword search or page by page.
 */
class JustInspectDocumentTool(
    private val eventEmitter: AssistantEventEmitter,
    private val documentProvider: CachedDocumentProvider,
    private val refNumberProvider: RefNumberProvider,
    private val jsonMapper: JsonMapper
) {

    /**
     * MAX_SNIPPETS caps the snippets returned per keyword call, and CONTEXT_CHARS is the context
     * width handed to the snippet extractor. The two page constants drive splitDocumentIntoPages
     * and are also interpolated into the tool description, so the model is told the values
     * actually used.
     */
    companion object {
        const val TOOL_NAME = "read_internal_document"
        private const val EVIDENCE_PROVIDER_ID = "just_inspect_document"
        private const val MAX_SNIPPETS = 5
        private const val CONTEXT_CHARS = 2000
        private const val PAGE_SIZE_CHARS = 20000
        /**
         * Must stay below PAGE_SIZE_CHARS, or start in splitDocumentIntoPages would not advance
         * and the loop would not end. With 20000 and 64, each page begins 19936 characters after
         * the previous one.
         */
        private const val PAGE_OVERLAP_CHARS = 64
    }

    /**
     * Inspection mode.
     */
    enum class InspectMode {
        /**
         * Jackson binds the mode argument to these constants by name, and the schema lists the
         * same strings as enum values, so a rename here has to be repeated in
         * buildParameterSchema.
         */
        KEYWORD_SEARCH,
        PAGE
    }

    /**
     * The parameter rules in the description match the handling below: a missing or blank query
     * yields a "Query was blank." message, and a missing page is read as page 1.
     */
    fun specification(): ToolSpecification {
        return ToolSpecification.builder()
            .name(TOOL_NAME)
            .description(
                """
                Reads one specific internal document (wiki article, news post or drive document) whose resourceId
                you already know. The resourceId is known when the user mentioned the document, for example by
                pasting its link, or when it was listed in the followUpCandidates of the internal knowledge search.

                Use it to summarize or answer from a document the user named, to read the full text of a promising
                search result, or to look up a detail inside one document. Do not use it to find documents: use the
                internal knowledge search for that. It cannot open websites or any document without a known
                resourceId.

                Modes:
                - KEYWORD_SEARCH: find keyword matches and return snippets around those matches
                - PAGE: return one page of the document (${PAGE_SIZE_CHARS} chars with ${PAGE_OVERLAP_CHARS} char overlap)

                Use KEYWORD_SEARCH when specific keywords, names, dates, IDs, versions, or terms are important.
                Use PAGE when you need broader context or want to continue reading sequentially.

                In KEYWORD_SEARCH mode, choose concise query terms based on the user question and the document title.

                Parameter rules:
                - mode=KEYWORD_SEARCH: query is required
                - mode=PAGE: page is optional (1-based, defaults to 1)

                Only facts explicitly returned by this tool result may be used as evidence.
                Avoid repeating the exact same call unless necessary.
                """.trimIndent()
            )
            .parameters(buildParameterSchema())
            .build()
    }

    /**
     * Only resourceId and mode are required, matching the non-null fields of
     * InspectDocumentRequest. Property names must equal that class's property names for the
     * arguments to bind.
     */
    private fun buildParameterSchema(): JsonObjectSchema {
        return JsonObjectSchema.builder()
            .addProperty(
                "resourceId",
                JsonStringSchema.builder()
                    .description(
                        """
                        Canonical resource ID in the format <Type>,<ID>.

                        Allowed types:
                        - WIKI_ARTICLE,<UUID>      e.g. WIKI_ARTICLE,bae6a518-bc98-40ed-baad-a627fb0fca91
                        - POST,<NanoId>            e.g. POST,dr63ubdyk216
                        - DRIVE_DOCUMENT,<UUID>    e.g. DRIVE_DOCUMENT,9d5a02a2-3a4a-4341-963f-25255f11dbe3

                        IDs can also be found in /just/.. URLs:
                        - https://<domain>/just/news/posts/<NanoId>/..               → POST,<NanoId>
                        - https://<domain>/just/wiki/articles/WIKI_ARTICLE%2C<UUID>  → WIKI_ARTICLE,<UUID>
                        """.trimIndent()
                    )
                    .build()
            )
            .addProperty(
                "mode",
                JsonEnumSchema.builder()
                    .enumValues("KEYWORD_SEARCH", "PAGE")
                    .description("Inspection mode: keyword search or page reading.")
                    .build()
            )
            .addProperty(
                "query",
                JsonStringSchema.builder()
                    .description("Used for mode=KEYWORD_SEARCH. Prefer short exact terms.")
                    .build()
            )
            .addProperty(
                "page",
                JsonIntegerSchema.builder()
                    .description("Used for mode=PAGE. 1-based page number to read.")
                    .build()
            )
            .required("resourceId", "mode")
            .build()
    }

    fun executor(): ToolExecutor {
        return object : ToolExecutor {
            /**
             * Ignores memoryId, builds an empty InvocationContext and delegates. Only the text is
             * returned, so the Evidence object is not passed on from this path.
             */
            override fun execute(toolExecutionRequest: ToolExecutionRequest, memoryId: Any?): String {
                val context: InvocationContext = InvocationContext.builder().build()
                return executeWithContext(toolExecutionRequest, context).resultText()
            }

            /**
             * The passed context is not used. The status event is sent before the document is
             * loaded, so it goes out even when no document is found.
             */
            override fun executeWithContext(
                toolExecutionRequest: ToolExecutionRequest,
                context: InvocationContext
            ): ToolExecutionResult {
                // No catch surrounds parsing, so malformed arguments surface as the mapper's
                // exception rather than as a JSON message.
                val request = parseRequest(toolExecutionRequest)
                eventEmitter.sendStatus(
                    ChatStreamEvent.ChatStatus.TOOL_CALLING,
                    "resourceId=${request.resourceId.trim()}, mode=${request.mode.name}"
                )
                val output = executeRequest(request)
                // result carries the Evidence, which is null on every failure path, while
                // resultText is the JSON string the model reads.
                return ToolExecutionResult.builder()
                    .result(output.evidence)
                    .resultText(output.resultText)
                    .build()
            }
        }
    }

    private fun parseRequest(toolExecutionRequest: ToolExecutionRequest): InspectDocumentRequest {
        return jsonMapper.readValue(toolExecutionRequest.arguments(), InspectDocumentRequest::class.java)
    }

    private fun executeRequest(request: InspectDocumentRequest): InspectionOutput {
        // The trimmed ID is used both for the cache lookup and in every rendered result.
        val resourceId = request.resourceId.trim()
        // A null from the provider ends the call with no title and no evidence, echoing only the
        // ID and mode.
        val document = documentProvider.get(resourceId)
            ?: return InspectionOutput(
                evidence = null,
                resultText = renderResult(
                    resourceId = resourceId,
                    documentTitle = null,
                    mode = request.mode,
                    "message" to "Document could not be loaded."
                )
            )
        return when (request.mode) {
            InspectMode.KEYWORD_SEARCH -> executeKeywordSearchMode(document, request)
            InspectMode.PAGE -> executePageMode(document, request)
        }
    }

    private fun executeKeywordSearchMode(
        document: CachedDocumentProvider.CachedDocument,
        request: InspectDocumentRequest
    ): InspectionOutput {
        // Null becomes "" and takes the blank branch. Runs of whitespace collapse to one space, so
        // "  release   notes " becomes "release notes".
        val query = normalizeQuery(request.query)
        if (query.isBlank()) {
            return InspectionOutput(
                evidence = null,
                resultText = renderResult(
                    resourceId = document.resourceId,
                    documentTitle = document.documentTitle,
                    mode = request.mode,
                    "message" to "Query was blank."
                )
            )
        }
        val extraction = KeywordSnippetExtractor.extract(
            document.content,
            query,
            CONTEXT_CHARS
        )
        // The normalized query is echoed in the result, so the model sees exactly which terms
        // found nothing.
        if (extraction.totalMatches == 0) {
            return InspectionOutput(
                evidence = null,
                resultText = renderResult(
                    resourceId = document.resourceId,
                    documentTitle = document.documentTitle,
                    mode = request.mode,
                    "message" to "No keyword matches were found in the document.",
                    "query" to query
                )
            )
        }
        // Example: 8 extracted snippets give 5 returned and hasMore true. hasMore compares snippet
        // counts, not totalMatches, so it reports only snippets dropped by the cap.
        val snippets = extraction.snippets.take(MAX_SNIPPETS)
        val hasMore = extraction.snippets.size > snippets.size
        // All returned snippets share one Evidence record, joined by blank lines. Its section key
        // is derived from the query.
        val evidence = buildEvidence(
            document = document,
            sectionKey = RefId.keywordSectionKey(query),
            content = snippets.joinToString("\n\n") { it.text }
        )
        val resultText = renderResult(
            resourceId = document.resourceId,
            documentTitle = document.documentTitle,
            mode = request.mode,
            "message" to "Returned snippets around keyword matches.",
            "evidence" to toResultMap(evidence),
            "query" to query,
            "totalMatches" to extraction.totalMatches,
            "returnedSnippets" to snippets.size,
            "hasMoreMatches" to hasMore,
            "snippets" to snippets.map {
                // Each snippet reports its matched terms and two offset ranges, both formatted as
                // "start-end".
                mapOf(
                    "matchedTerms" to it.matchedTerms,
                    "matchOffsets" to "${it.matchStartOffset}-${it.matchEndOffset}",
                    "snippetOffsets" to "${it.snippetStartOffset}-${it.snippetEndOffset}",
                    "text" to it.text
                )
            }
        )
        return InspectionOutput(evidence = evidence, resultText = resultText)
    }

    private fun executePageMode(
        document: CachedDocumentProvider.CachedDocument,
        request: InspectDocumentRequest
    ): InspectionOutput {
        // Blank or whitespace-only content gives no pages and ends with totalPages 0.
        val pages = splitDocumentIntoPages(document.content)
        if (pages.isEmpty()) {
            return InspectionOutput(
                evidence = null,
                resultText = renderResult(
                    resourceId = document.resourceId,
                    documentTitle = document.documentTitle,
                    mode = request.mode,
                    "message" to "Document was empty after processing.",
                    "page" to 1,
                    "totalPages" to 0
                )
            )
        }
        val totalPages = pages.size
        // Out-of-range requests are clamped rather than rejected. Page 0 or -2 reads page 1, and
        // page 9 of a 3-page document reads page 3. The clamped number is the one reported back.
        val pageNumber = (request.page ?: 1)
            .coerceAtLeast(1)
            .coerceAtMost(totalPages)
        val textPage = pages[pageNumber - 1]
        // The single-page case is tested first, because then page 1 is also the last page and
        // would otherwise be labelled "first page".
        val summary = when {
            pageNumber == 1 && totalPages == 1 -> "Returned the full document in a single page."
            pageNumber == 1 -> "Returned the first page of the document."
            pageNumber == totalPages -> "Returned the last page of the document."
            else -> "Returned one middle page of the document."
        }
        // The page number goes into the section key, so different pages of one document get
        // distinct evidence references.
        val evidence = buildEvidence(document, RefId.pageSectionKey(pageNumber), textPage.text)
        // previousPage and nextPage are null at the edges. renderResult drops null fields, so page
        // 1 carries no previousPage key and the last page no nextPage key.
        val resultText = renderResult(
            resourceId = document.resourceId,
            documentTitle = document.documentTitle,
            mode = request.mode,
            "message" to summary,
            "evidence" to toResultMap(evidence),
            "page" to pageNumber,
            "totalPages" to totalPages,
            "offsets" to "${textPage.startOffset}-${textPage.endOffset}",
            "previousPage" to (if (pageNumber - 1 >= 1) pageNumber - 1 else null),
            "nextPage" to (if (pageNumber + 1 <= totalPages) pageNumber + 1 else null),
            "content" to textPage.text
        )
        return InspectionOutput(evidence = evidence, resultText = resultText)
    }

    /**
     * Every call draws a fresh number from refNumberProvider, so each Evidence built consumes one
     * reference number.
     */
    private fun buildEvidence(
        document: CachedDocumentProvider.CachedDocument,
        sectionKey: String,
        content: String
    ): Evidence = Evidence(
        refId = RefId.build(
            providerType = RefId.Companion.ProviderType.TOOL,
            provider = EVIDENCE_PROVIDER_ID,
            sourceId = document.resourceId,
            sectionKey = sectionKey
        ),
        refNum = refNumberProvider.getRefNumber(),
        providerId = EVIDENCE_PROVIDER_ID,
        sourceId = document.resourceId,
        title = document.documentTitle,
        uri = document.resourceId.getUri(),
        content = content
    )

    /**
     * The header fields come first and the vararg fields follow in argument order, since the
     * linked map keeps insertion order when serialized. Only vararg entries with null values are
     * skipped. A null documentTitle in the header stays in the map.
     */
    private fun renderResult(
        resourceId: String,
        documentTitle: String?,
        mode: InspectMode,
        vararg fields: Pair<String, Any?>
    ): String {
        val map = linkedMapOf<String, Any?>(
            "tool" to TOOL_NAME,
            "notice" to InternalKnowledgeSearchTool.RESULT_NOTICE,
            "resourceId" to resourceId,
            "documentTitle" to documentTitle,
            "mode" to mode.name
        )
        fields.forEach { (key, value) ->
            if (value != null) {
                map[key] = value
            }
        }
        return jsonMapper.writeValueAsString(map)
    }

    /**
     * Only the source ID, title and URI are exposed here. The evidence text already appears under
     * the snippets or content field.
     */
    private fun toResultMap(evidence: Evidence): Map<String, Any?> = mapOf(
        "sourceId" to evidence.sourceId,
        "title" to evidence.title,
        "uri" to evidence.uri
    )

    /**
     * Offsets are start-inclusive and end-exclusive, as in substring. For a 45000-character text
     * the pages are 0-20000, 19936-39936 and 39872-45000, so neighbours share 64 characters. A
     * text of exactly 20000 characters gives one page.
     */
    private fun splitDocumentIntoPages(text: String): List<TextPage> {
        if (text.isBlank()) {
            return emptyList()
        }
        val pages = mutableListOf<TextPage>()
        var start = 0
        while (start < text.length) {
            val end = minOf(text.length, start + PAGE_SIZE_CHARS)
            pages.add(TextPage(startOffset = start, endOffset = end, text = text.substring(start, end)))
            // Stopping once the end reaches the text length keeps the last window from producing
            // an extra page that lies wholly inside the overlap.
            if (end >= text.length) {
                break
            }
            start = end - PAGE_OVERLAP_CHARS
        }
        return pages
    }

    private fun normalizeQuery(query: String?): String {
        val trimmed = query?.trim() ?: return ""
        // \s+ also matches tabs and line breaks, so a multi-line query becomes a single line of
        // space-separated terms.
        return trimmed.replace(Regex("\\s+"), " ")
    }

    /**
     * Internal result of one inspection call.
     */
    private data class InspectionOutput(
        val evidence: Evidence?,
        val resultText: String
    )

    /**
     * Request model for the inspection tool.
     */
    data class InspectDocumentRequest(
        val resourceId: String,
        val mode: InspectMode,
        val query: String? = null,
        val page: Int? = null
    )

    /**
     * One in-memory paginated document slice.
     */
    private data class TextPage(
        val startOffset: Int,
        val endOffset: Int,
        val text: String
    )
}
