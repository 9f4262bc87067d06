/*
 * Persists per-chat evidence memory. getEvidenceMemoryItems reads up to maxItems entries, most
 * recently used first. saveUsedEvidence upserts or deletes each used item in its own transaction
 * through TransactionTemplate. pruneToRecentMessages, in a single transaction, drops entries no
 * longer referenced by the chat's newest messages.
 */
package de.braretix.ai.business

import de.braretix.ai.config.ChatAssistantConfig
import de.braretix.ai.mapping.toDbChatEvidenceMemoryItem
import de.braretix.ai.mapping.toEvidenceMemoryEntry
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.EvidenceMemoryEntry
import de.braretix.ai.persistence.ChatEvidenceMemoryItemRepository
import de.braretix.ai.persistence.ChatMessageRepository

import java.time.Instant

import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate

@Service
class EvidenceMemoryService(
    private val itemRepository: ChatEvidenceMemoryItemRepository,
    private val chatMessageRepository: ChatMessageRepository,
    private val config: ChatAssistantConfig,
    private val transactionTemplate: TransactionTemplate,
) {
    fun getEvidenceMemoryItems(
        chatId: ChatId,
        maxItems: Int
    ): List<EvidenceMemoryEntry> {
        // Spring's PageRequest rejects a maxItems below one with IllegalArgumentException.
        val pageable = PageRequest.of(0, maxItems)
        return itemRepository.findByChatIdOrderByLastUsedAtDesc(chatId.id, pageable)
            .map { it.toEvidenceMemoryEntry() }
    }

    fun saveUsedEvidence(
        chatId: ChatId,
        usedEvidence: List<Evidence>
    ) {
        if (usedEvidence.isEmpty()) return

        // All items saved in one call share this timestamp.
        val now = Instant.now()

        // Each item is handled in its own transaction. A failure rolls back only that item, is
        // logged, and the remaining items are still processed.
        usedEvidence.forEach { evidence ->
            runCatching {
                transactionTemplate.executeWithoutResult {
                    // Evidence with blank content removes its stored item instead of being saved.
                    if (evidence.content.isBlank()) {
                        itemRepository.deleteByChatIdAndRefId(chatId.id, evidence.refId.value)
                    } else {
                        saveEvidenceMemoryItem(chatId, evidence, now)
                    }
                }
            }.onFailure { e ->
                LOG.warn("Failed to save evidence with refId='{}'", evidence.refId.value, e)
            }
        }
    }

    @Transactional
    fun pruneToRecentMessages(chatId: ChatId) {
        val retentionWindow = config.evidenceMemoryMessageRetentionWindow

        // A window of zero or less keeps no evidence at all for the chat.
        if (retentionWindow <= 0) {
            itemRepository.deleteByChatId(chatId.id)
            return
        }

        val recentMessages = chatMessageRepository.findByChatIdOrderByCreatedAtDesc(
            chatId.id,
            PageRequest.of(0, retentionWindow)
        )
        val recentMessageIds = recentMessages.content.map { it.id }
        // A chat with no messages has nothing that could reference an item, so everything is
        // removed.
        if (recentMessageIds.isEmpty()) {
            itemRepository.deleteByChatId(chatId.id)
            return
        }

        // With a window of 5, the ids of the five newest messages are passed, and items
        // referencing none of them are deleted.
        itemRepository.deleteNotReferencedByRecentMessages(chatId.id, recentMessageIds)
    }

    private fun saveEvidenceMemoryItem(
        chatId: ChatId,
        evidence: Evidence,
        now: Instant
    ) {
        // An existing item keeps its identity. Title, uri and content are overwritten, all
        // timestamps set here become now, and timesUsed goes up by one. Otherwise a new row is
        // built by the mapping function.
        val existing = itemRepository.findByChatIdAndRefId(chatId.id, evidence.refId.value)

        if (existing != null) {
            existing.title = evidence.title
            existing.uri = evidence.uri
            existing.content = evidence.content
            existing.lastSeenAt = now
            existing.lastUsedAt = now
            existing.timesUsed = existing.timesUsed + 1
            existing.updatedAt = now
            itemRepository.save(existing)
        } else {
            val newItem = evidence.toDbChatEvidenceMemoryItem(chatId.id, now)
            itemRepository.save(newItem)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(EvidenceMemoryService::class.java)
    }
}
