// Stand-in for the search service's internal client. It searches the documents of a local folder
// (setting just.search.documents-dir) instead of calling the search service: one JSON file a
// document or profile, {"id": "WIKI_ARTICLE,<uuid>", "app": "WIKI", "title": ..., "content": ...}
// or {"id": "PROFILE,<n>", "app": "PEOPLE", "title": <name>, "fields": {...}}.
package de.braretix.search.shared

import de.braretix.search.shared.model.FollowUpDocumentInfo
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.RagDocumentChunk
import de.braretix.search.shared.model.RagProfile
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchResult
import de.braretix.search.shared.model.SearchableId
import org.springframework.beans.factory.annotation.Value
import tools.jackson.databind.json.JsonMapper
import java.io.File

class SearchServiceInternalConnector(
    @Value("\${just.search.documents-dir}") documentsDir: String,
) {
    data class StoredDocument(
        val id: SearchableId,
        val app: JustApp,
        val title: String,
        val content: String,
        val fields: Map<String, String>,
    )

    private val mapper = JsonMapper.builder().build()

    private val documents: List<StoredDocument> =
        (File(documentsDir).listFiles { file -> file.name.endsWith(".json") } ?: emptyArray())
            .sortedBy { it.name }
            .map { file ->
                @Suppress("UNCHECKED_CAST")
                val json = mapper.readValue(file, Map::class.java) as Map<String, Any?>
                StoredDocument(
                    id = SearchableId.fromCanonicalId(json["id"] as String),
                    app = JustApp.valueOf(json["app"] as String),
                    title = json["title"] as String,
                    content = json["content"] as String? ?: "",
                    fields = (json["fields"] as Map<*, *>? ?: emptyMap<String, String>()).entries
                        .associate { it.key.toString() to it.value.toString() },
                )
            }

    fun search(param: SearchParam): SearchResponse =
        SearchResponse(
            documents
                .filter { it.id in param.searchableIds && it.app in param.availableApps }
                .map { SearchResult(it.id, it.title, if (param.includeContent) it.content else "") },
        )

    fun ragSearch(param: RagSearchParam): RagSearchResponse {
        val terms = terms(listOfNotNull(param.precisionQuery, param.bm25Query, param.recallQuery).joinToString(" "))
        val inScope = documents.filter { it.app in param.scopeApps }
        val scoredChunks = inScope
            .filter { it.fields.isEmpty() }
            .flatMap { document ->
                chunks(document.content).mapIndexed { index, text ->
                    RagDocumentChunk(document.id.toCanonicalId(), index, document.title, score(terms, "${document.title} $text"), text)
                }
            }
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
        val returned = scoredChunks.take(param.maxResults)
        val profiles = inScope
            .filter { it.fields.isNotEmpty() }
            .map { RagProfile(it.id, it.title, score(terms, "${it.title} ${it.fields.values.joinToString(" ")}"), mapOf("name" to it.title), it.fields) }
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
        val returnedDocumentIds = returned.map { it.documentId }.toSet()
        val followUps = scoredChunks
            .filter { it.documentId !in returnedDocumentIds }
            .distinctBy { it.documentId }
            .map { FollowUpDocumentInfo(SearchableId.fromCanonicalId(it.documentId), it.title, it.score) }
        return RagSearchResponse(returned, profiles, followUps)
    }

    private fun terms(query: String): Set<String> =
        query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= MIN_TERM_LENGTH }.toSet()

    /** The share of the query terms that the text holds. */
    private fun score(terms: Set<String>, text: String): Double {
        if (terms.isEmpty()) return 0.0
        val words = terms(text)
        return terms.count { it in words }.toDouble() / terms.size
    }

    /** Paragraphs, joined up to CHUNK_CHARS characters. */
    private fun chunks(content: String): List<String> =
        content.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
            .fold(mutableListOf<String>()) { chunks, paragraph ->
                if (chunks.isNotEmpty() && chunks.last().length + paragraph.length < CHUNK_CHARS) {
                    chunks[chunks.size - 1] = chunks.last() + "\n\n" + paragraph
                } else {
                    chunks += paragraph
                }
                chunks
            }

    companion object {
        private const val MIN_TERM_LENGTH = 4
        private const val CHUNK_CHARS = 600
    }
}
