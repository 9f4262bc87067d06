/*
 * Models the kinds of evidence a provider returns; each subclass passes a fixed type plus key,
 * source id, title and uri to the sealed base. A chunk's key comes from RefId.chunkSectionKey of
 * its index and its source from the document id; a profile uses its profile id for both. refId()
 * builds an evidence-provider RefId from these fields.
 */
package de.braretix.ai.model

// A piece of evidence that can be referred back to through its RefId.
sealed class EvidenceItem(
    open val providerId: String,
    open val type: String,
    open val key: String,
    open val sourceId: String,
    open val title: String,
    open val uri: String?,
) {
    /**
     * Each subclass supplies this as a constructor property.
     */
    abstract val content: String

    data class InternalDocChunk(
        override val providerId: String,
        val documentId: String,
        val chunkIndex: Int,
        override val title: String,
        override val uri: String,
        val score: Double,
        override val content: String,
    ) : EvidenceItem(
        providerId = providerId,
        type = "internal_doc_chunk",
        key = RefId.chunkSectionKey(chunkIndex),
        sourceId = documentId,
        title = title,
        uri = uri,
    )

    /**
     * Since key equals sourceId here, a profile's RefId carries no section key.
     */
    data class Profile(
        override val providerId: String,
        val profileId: ProfileId,
        val fullname: String,
        override val uri: String,
        val score: Double,
        override val content: String,
    ) : EvidenceItem(
        providerId = providerId,
        type = "internal_profile",
        key = profileId.toString(),
        sourceId = profileId.toString(),
        title = fullname,
        uri = uri,
    )

    // The key is left out when it is the same as the source id.
    fun refId(): RefId =
        RefId.build(
            providerType = RefId.Companion.ProviderType.EVIDENCE_PROVIDER,
            provider = providerId,
            sourceId = sourceId,
            sectionKey = if (key == sourceId) null else key,
        )
}
