/*
 * Fetches a document's content from the search service under the caller's tenant, profile and
 * available apps, and keeps the result per canonical id for the life of this instance. get parses
 * the trimmed id and lets computeIfAbsent run loadDocument at most once per key. Any miss is
 * cached as a null document and is not retried.
 */
package de.braretix.ai.business

import de.braretix.ai.model.AuthContext
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchableId
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

class CachedDocumentProvider(
    private val authContext: AuthContext,
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
) {

    /**
     * ConcurrentHashMap cannot hold null values, so the wrapper lets a miss be stored as an entry.
     */
    private val documentCache = ConcurrentHashMap<SearchableId, DocumentCacheEntry>()

    /**
     * Ids that differ only by surrounding whitespace share one entry; a concurrent caller asking
     * for a key still being loaded waits for that load.
     */
    fun get(resourceId: String): CachedDocument? =
        documentCache.computeIfAbsent(SearchableId.fromCanonicalId(resourceId.trim())) { searchableId ->
            DocumentCacheEntry(loadDocument(searchableId))
        }.document

    private fun loadDocument(searchableId: SearchableId): CachedDocument? {
        // block() holds the calling thread until the apps are known; null or no apps yields a
        // cached null.
        val availableApps = authContext.availableJustApps.block()?.toSet().orEmpty()
        if (availableApps.isEmpty()) {
            return null
        }

        // Exceptions from the search are logged and become null; only the first result is used.
        val loadedDocument = runCatching {
            searchServiceInternalConnector.search(
                SearchParam(
                    tenantId = authContext.tenantId.toSearchTenantId(),
                    profileId = authContext.user.toSearchProfileId(),
                    availableApps = availableApps,
                    searchableIds = setOf(searchableId),
                    includeContent = true,
                )
            ).results.firstOrNull()
        }.onFailure { ex ->
            LOG.error("Error loading document with resourceId={}", searchableId, ex)
        }.getOrNull()
            ?: return null

        // Blank content counts as no document.
        val content = loadedDocument.content.takeIf { it.isNotBlank() }
            ?: return null

        return CachedDocument(
            resourceId = searchableId.toCanonicalId(),
            documentTitle = loadedDocument.name,
            content = content,
        )
    }

    private data class DocumentCacheEntry(
        val document: CachedDocument?
    )

    data class CachedDocument(
        val resourceId: String,
        val documentTitle: String,
        val content: String,
    )

    companion object {
        private val LOG = LoggerFactory.getLogger(CachedDocumentProvider::class.java)
    }
}
