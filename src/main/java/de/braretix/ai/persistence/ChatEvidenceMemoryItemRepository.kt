/*
 * Stores and reads a chat's evidence memory items through Spring Data JPA, with each item found by
 * its chat id and ref id. Callers can load the items most recently used, page by page. They can
 * also prune items whose ref id is not among the sources of a given set of recent messages.
 */
package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChatEvidenceMemoryItem
import java.util.UUID
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface ChatEvidenceMemoryItemRepository : JpaRepository<DbChatEvidenceMemoryItem, UUID> {
    fun findByChatIdAndRefId(chatId: UUID, refId: String): DbChatEvidenceMemoryItem?

    fun findByChatId(chatId: UUID): List<DbChatEvidenceMemoryItem>

    /**
     * A derived delete like this loads the matching entities and removes each one, so it needs an
     * active transaction.
     */
    fun deleteByChatIdAndRefId(chatId: UUID, refId: String)

    /**
     * The explicit query sets the sort order. Items are sorted by lastUsedAt, and lastSeenAt
     * breaks ties, while the Pageable caps how many come back.
     */
    @Query(
        """
        SELECT e FROM DbChatEvidenceMemoryItem e
        WHERE e.chatId = :chatId
        ORDER BY
            e.lastUsedAt DESC,
            e.lastSeenAt DESC
        """,
    )
    fun findByChatIdOrderByLastUsedAtDesc(chatId: UUID, pageable: Pageable): List<DbChatEvidenceMemoryItem>

    /**
     * This native bulk delete skips the persistence context, so entities already loaded are not
     * updated. It returns the number of rows removed.
     */
    @Modifying
    @Query(
        value = """
            DELETE FROM chat_evidence_memory_item e
            WHERE e.chat_id = :chatId
              AND NOT EXISTS (
                SELECT 1
                FROM chat_message_source s
                WHERE s.chat_message_id IN (:recentMessageIds)
                  AND s.ref_id = e.ref_id
              )
        """,
        nativeQuery = true,
    )
    fun deleteNotReferencedByRecentMessages(
        @Param("chatId") chatId: UUID,
        @Param("recentMessageIds") recentMessageIds: Collection<UUID>,
    ): Int

    fun deleteByChatId(chatId: UUID): Int
}
