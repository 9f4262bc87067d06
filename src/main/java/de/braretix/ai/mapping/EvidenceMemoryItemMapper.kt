/*
 * Builds chat evidence-memory rows either from retrieved langchain4j content or from Evidence, and
 * reads rows back as EvidenceMemoryEntry. Both builders start a fresh row with a random id, a use
 * count of 1 and every timestamp at the given instant, with chatId and now supplied by the caller.
 * Reading keeps only the ref id, provenance, title, uri, content and the last-seen and last-used
 * times.
 */
package de.braretix.ai.mapping

import de.braretix.ai.model.Evidence
import de.braretix.ai.model.EvidenceMemoryEntry
import de.braretix.ai.model.RefId
import de.braretix.ai.persistence.model.DbChatEvidenceMemoryItem

import dev.langchain4j.rag.content.Content

import java.time.Instant
import java.util.UUID

fun DbChatEvidenceMemoryItem.toEvidenceMemoryEntry(): EvidenceMemoryEntry =
    EvidenceMemoryEntry(
        refId = RefId(refId),
        providerId = providerId,
        sourceId = sourceId,
        title = title,
        uri = uri,
        content = content,
        lastSeenAt = lastSeenAt,
        lastUsedAt = lastUsedAt,
    )

fun Content.toDbChatEvidenceMemoryItem(
    chatId: UUID,
    refId: String,
    providerId: String,
    sourceId: String,
    now: Instant,
): DbChatEvidenceMemoryItem {
    // Text is trimmed, a missing title in the metadata becomes "n/a", and a blank or missing uri
    // is stored as null.
    val content = this.textSegment().text().trim()
    val title = this.textSegment().metadata().getString("title") ?: "n/a"
    val uri = this.textSegment().metadata().getString("uri")?.takeIf { it.isNotBlank() }
    // Each call creates a new row with a random id, timesUsed 1 and all timestamps set to now.
    return DbChatEvidenceMemoryItem(
        id = UUID.randomUUID(),
        chatId = chatId,
        refId = refId,
        providerId = providerId,
        sourceId = sourceId,
        title = title,
        uri = uri,
        content = content,
        timesUsed = 1,
        firstSeenAt = now,
        lastSeenAt = now,
        lastUsedAt = now,
        createdAt = now,
        updatedAt = now,
    )
}

/**
 * Unlike the Content variant, fields are taken as given, with no trimming and no title default.
 */
fun Evidence.toDbChatEvidenceMemoryItem(
    chatId: UUID,
    now: Instant,
): DbChatEvidenceMemoryItem {
    return DbChatEvidenceMemoryItem(
        id = UUID.randomUUID(),
        chatId = chatId,
        refId = refId.value,
        providerId = providerId,
        sourceId = sourceId,
        title = title,
        uri = uri,
        content = content,
        timesUsed = 1,
        firstSeenAt = now,
        lastSeenAt = now,
        lastUsedAt = now,
        createdAt = now,
        updatedAt = now,
    )
}
