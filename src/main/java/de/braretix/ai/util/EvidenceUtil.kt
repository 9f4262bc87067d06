package de.braretix.ai.util

import de.braretix.ai.business.tool.InternalKnowledgeSearchTool
import de.braretix.ai.business.tool.JustInspectDocumentTool
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.RefId
import de.braretix.ai.model.Source
import dev.langchain4j.data.document.Metadata
import dev.langchain4j.rag.content.Content
import dev.langchain4j.service.tool.ToolExecution

/**
 * Metadata keys for evidence items.
 */
private const val REF_NUM = "refNum"
private const val REF_ID = "refId"
private const val PROVIDER_ID = "providerId"
private const val SOURCE_ID = "sourceId"
private const val TITLE = "title"
private const val URI = "uri"

/**
 * Converts an [Evidence] instance to metadata for a [dev.langchain4j.data.segment.TextSegment].
 */
fun Evidence.toMetaData(): Metadata {
    return toEvidenceMetadata(
        refNumber = refNum,
        refId = refId.value,
        providerId = providerId,
        sourceId = sourceId,
        title = title,
        uri = uri
    )
}

/**
 * Helper to create metadata map for evidence items.
 */
fun toEvidenceMetadata(
    refNumber: Int,
    refId: String,
    providerId: String,
    sourceId: String,
    title: String,
    uri: String?
): Metadata {
    // A null uri is stored as an empty string; toSource turns a blank uri back into null, so the
    // round trip keeps "no uri".
    return Metadata(
        mapOf(
            REF_NUM to refNumber,
            REF_ID to refId,
            PROVIDER_ID to providerId,
            SOURCE_ID to sourceId,
            TITLE to title,
            URI to uri.orEmpty()
        )
    )
}

/**
 * Converts [Metadata] for a [TextSegment] to a [Source].
 */
fun Metadata.toSource(): Source {
    // Only refId and refNum are mandatory; a missing one throws IllegalArgumentException, while
    // sourceId and title fall back to "n/a".
    val refIdStr = requireNotNull(getString(REF_ID)) { "RefId must exist in metadata" }
    val refNum = requireNotNull(getInteger(REF_NUM)) { "RefNum must exist in metadata" }
    val sourceId = getString(SOURCE_ID) ?: "n/a"
    val title = getString(TITLE) ?: "n/a"
    // Blank values count as absent, matching the empty string written for a null uri.
    val uri = getString(URI)?.takeIf { it.isNotBlank() }
    return Source(
        refId = RefId(refIdStr),
        refNum = refNum,
        sourceId = sourceId,
        title = title,
        uri = uri
    )
}

/**
 * Extracts evidence from a tool execution if it is a relevant tool call.
 */
internal fun extractEvidenceFromToolExecution(toolExecution: ToolExecution): List<Evidence> = when (toolExecution.request().name()) {
    JustInspectDocumentTool.TOOL_NAME -> listOfNotNull(toolExecution.resultObject() as? Evidence)
    InternalKnowledgeSearchTool.TOOL_NAME -> (toolExecution.resultObject() as? List<*>)?.filterIsInstance<Evidence>() ?: emptyList()
    else -> emptyList()
}

/**
 * Maps a list of [Evidence] items to a list of [Source] items.
 */
fun List<Evidence>.toSources(): List<Source> {
    // providerId and text are dropped; input order is kept.
    return map {
        Source(
            refId = it.refId,
            refNum = it.refNum,
            sourceId = it.sourceId,
            title = it.title,
            uri = it.uri
        )
    }
}

/**
 * Collects all evidence candidates from both the tool-based search results and the response content's metadata.
 */
internal fun collectEvidenceCandidates(
    providerEvidenceContents: List<Content>?,
    toolEvidence: List<Evidence>
): List<Evidence> {
    val providerEvidence = try {
        extractProviderEvidence(providerEvidenceContents)
    } catch (exception: Throwable) {
        // Any failure, including a missing refId, refNum or providerId, surfaces as
        // IllegalStateException with the original as cause.
        throw IllegalStateException("Failed to extract provider evidence from content", exception)
    }
    // Provider evidence comes first, then tool evidence; duplicates are kept.
    return providerEvidence + toolEvidence
}

/**
 * Extracts evidence from the metadata of the content returned by provider-side search.
 */
private fun extractProviderEvidence(providerEvidenceContents: List<Content>?): List<Evidence> {
    // Null and empty input both yield an empty list.
    if (providerEvidenceContents.isNullOrEmpty()) return emptyList()
    return providerEvidenceContents.map { content ->
        val metadata = content.textSegment().metadata()
        val source = metadata.toSource()
        // providerId is required here although toSource ignores it; the segment text is trimmed.
        Evidence(
            refId = source.refId,
            refNum = source.refNum,
            providerId = requireNotNull(metadata.getString(PROVIDER_ID)) { "ProviderId must exist in metadata" },
            sourceId = source.sourceId,
            title = source.title,
            uri = source.uri,
            content = content.textSegment().text().trim()
        )
    }
}
