/*
 * Collects evidence for a turn from the internal search service. provide reads the apps the
 * current user may access, returns an empty bundle when there are none, and otherwise sends the
 * turn's search queries, scoped to those apps, to the search connector. A failed search is logged
 * and treated as an empty response. The response becomes a bundle of evidence items, chunk items
 * followed by profile items, each stamped with this provider's id, plus one follow-up resource per
 * follow-up document.
 */
package de.braretix.ai.business

import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.EvidenceBundle
import de.braretix.ai.model.EvidenceItem
import de.braretix.ai.model.EvidenceProviderInput
import de.braretix.ai.model.FollowUpResource
import de.braretix.ai.model.ProfileId
import de.braretix.ai.util.getUri
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.ArchiveStatus
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.RagSearchResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * maxK is passed as the result limit of each search, and authContext supplies the tenant, the user
 * profile and the accessible apps.
 */
class RagSearchEvidenceProvider(
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
    private val maxK: Int,
    private val authContext: AuthContext,
) : EvidenceProvider {
    /**
     * Written as providerId on every evidence item this provider returns.
     */
    override val id: String = "rag_search"

    override fun provide(input: EvidenceProviderInput): EvidenceBundle {
        LOG.debug("Rag search documents for ${input.searchQueries.precisionQuery} with $maxK")

        // block() waits for the reactive list of apps; converting it to a set drops duplicate app
        // entries before they become the search scope.
        val availableApps = authContext.availableJustApps.block()?.toSet()
        if (availableApps.isNullOrEmpty()) {
            LOG.debug("No available apps, skipping rag search")
            return EvidenceBundle.EMPTY
        }
        // runCatching turns every failure of the search call into an empty response, so provide
        // does not throw here; the error is logged.
        val ragSearchResponse = runCatching {
            // The resolved topic is sent as the transformed recall query, and only non-archived
            // content is requested.
            searchServiceInternalConnector.ragSearch(
                RagSearchParam(
                    tenantId = authContext.tenantId.toSearchTenantId(),
                    profileId = authContext.user.toSearchProfileId(),
                    precisionQuery = input.searchQueries.precisionQuery,
                    recallQuery = input.searchQueries.recallQuery,
                    bm25Query = input.searchQueries.bm25Query,
                    domainScopedQuery = input.searchQueries.domainScopedQuery,
                    transformedRecallQuery = input.searchQueries.resolvedTopic,
                    scopeApps = availableApps,
                    maxResults = maxK,
                    expandScopeProfile = true,
                    archiveStatus = ArchiveStatus.NOT_ARCHIVED,
                )
            )
        }.onFailure { e -> LOG.error("Rag search failed, continuing without its evidence", e) }
            .getOrDefault(RagSearchResponse.EMPTY)

        val documentChunks = ragSearchResponse.chunks
        val profiles = ragSearchResponse.profiles

        // Only the sizes are logged here; an empty response from a failed search logs zero for
        // each count.
        LOG.debug(
            "Rag search returned {} chunks, {} profiles and {} follow-up infos.",
            documentChunks.size,
            profiles.size,
            ragSearchResponse.followUpDocumentInfo.size
        )

        return ragSearchResponse.toEvidenceBundle(input.searchQueries)
    }

    /**
     * The resource id is the document id as a string, so two follow-up infos yield two resources
     * that share the same suggested query.
     */
    private fun RagSearchResponse.toEvidenceBundle(searchQueries: SearchQueries): EvidenceBundle {
        // Every follow-up resource gets the precision query as its suggestedToolQuery.
        val followUpResources = followUpDocumentInfo.map { followUpDocumentInfo ->
            FollowUpResource(
                id = followUpDocumentInfo.documentId.toString(),
                title = followUpDocumentInfo.name,
                score = followUpDocumentInfo.score,
                suggestedToolQuery = searchQueries.precisionQuery,
            )
        }

        return EvidenceBundle(this.toEvidenceItems(id), followUpResources)
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(RagSearchEvidenceProvider::class.java)

        /**
         * Chunk items come first, then profile items; each group keeps the response order. Every
         * item carries the given providerId.
         */
        fun RagSearchResponse.toEvidenceItems(providerId: String): List<EvidenceItem> {
            // Each chunk's uri is derived from its documentId alone, so chunks of one document
            // share a uri and differ by chunkIndex.
            val chunkEvidenceItems = this.chunks.map { ragDocumentChunk ->
                EvidenceItem.InternalDocChunk(
                    providerId = providerId,
                    documentId = ragDocumentChunk.documentId,
                    chunkIndex = ragDocumentChunk.chunkIndex,
                    title = ragDocumentChunk.title,
                    uri = ragDocumentChunk.documentId.getUri(),
                    score = ragDocumentChunk.score,
                    content = ragDocumentChunk.content
                )
            }
            // Content lists the additional fields before the searchable fields as key-value lines
            // separated by blank lines, e.g. additional {role=Lead} and searchable {city=Bonn}
            // give "role: Lead", a blank line, then "city: Bonn".
            val profileEvidenceItems = this.profiles.map { ragProfile ->
                EvidenceItem.Profile(
                    providerId = providerId,
                    profileId = ProfileId(id = ragProfile.profileId.value.toLong()),
                    fullname = ragProfile.name,
                    uri = ragProfile.profileId.toCanonicalId().getUri(),
                    score = ragProfile.score,
                    content = ragProfile.additionalFields.entries.plus(ragProfile.searchableFields.entries)
                        .joinToString("\n\n") { "${it.key}: ${it.value}" }
                )
            }

            return chunkEvidenceItems + profileEvidenceItems
        }
    }
}
