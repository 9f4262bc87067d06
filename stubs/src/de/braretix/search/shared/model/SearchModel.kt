// Stand-in for the search service's shared client model (de.braretix.search.shared.model): only the
// members the AI service calls, written from its callers.
package de.braretix.search.shared.model

import java.util.UUID

/** Apps of the platform whose content the search covers. */
enum class JustApp { WIKI, NEWS, DRIVE, PEOPLE }

enum class ArchiveStatus { NOT_ARCHIVED }

data class ProfileId(val id: Long)

data class TenantId(val id: UUID)

/** A typed id in its canonical form `TYPE,value`, for example `WIKI_ARTICLE,<uuid>`. */
data class SearchableId(val type: String, val value: String) {
    fun toCanonicalId(): String = "$type,$value"

    override fun toString(): String = toCanonicalId()

    companion object {
        fun fromCanonicalId(id: String): SearchableId {
            val parts = id.split(",")
            require(parts.size == 2 && parts.all { it.isNotBlank() }) { "Invalid canonical id: $id" }
            return SearchableId(parts[0], parts[1])
        }
    }
}

data class SearchParam(
    val tenantId: TenantId,
    val profileId: ProfileId,
    val availableApps: Set<JustApp>,
    val searchableIds: Set<SearchableId>,
    val includeContent: Boolean,
)

data class SearchResult(val id: SearchableId, val name: String, val content: String)

data class SearchResponse(val results: List<SearchResult>)

data class RagSearchParam(
    val tenantId: TenantId,
    val profileId: ProfileId,
    val precisionQuery: String,
    val recallQuery: String?,
    val bm25Query: String,
    val domainScopedQuery: String?,
    val transformedRecallQuery: String?,
    val scopeApps: Set<JustApp>,
    val maxResults: Int,
    val expandScopeProfile: Boolean,
    val archiveStatus: ArchiveStatus,
)

data class RagDocumentChunk(
    val documentId: String,
    val chunkIndex: Int,
    val title: String,
    val score: Double,
    val content: String,
)

data class RagProfile(
    val profileId: SearchableId,
    val name: String,
    val score: Double,
    val additionalFields: Map<String, String>,
    val searchableFields: Map<String, String>,
)

data class FollowUpDocumentInfo(val documentId: SearchableId, val name: String, val score: Double)

data class RagSearchResponse(
    val chunks: List<RagDocumentChunk>,
    val profiles: List<RagProfile>,
    val followUpDocumentInfo: List<FollowUpDocumentInfo>,
) {
    companion object {
        val EMPTY = RagSearchResponse(emptyList(), emptyList(), emptyList())
    }
}
