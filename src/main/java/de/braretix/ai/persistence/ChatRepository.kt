/*
 * Stores chats by UUID, lists an owner's chats per tenant, and renames or touches chats through
 * direct JPQL updates.
 */
package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChat
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional

interface ChatRepository : JpaRepository<DbChat, UUID> {
    /**
     * Returns one owner's chats within one tenant, most recently updated first, one page at a time.
     */
    fun findByTenantIdAndOwnerOrderByUpdatedAtDesc(tenantId: UUID, owner: Long, pageable: Pageable): Page<DbChat>

    /**
     * Bulk JPQL updates skip entity callbacks, so the auditing listener never runs and updatedAt
     * is set here; returns rows changed, 0 for an unknown id.
     */
    @Transactional
    @Modifying
    @Query("UPDATE DbChat c SET c.name = :name, c.updatedAt = CURRENT_TIMESTAMP WHERE c.id = :id")
    fun updateNameById(@Param("id") id: UUID, @Param("name") name: String): Int

    /**
     * Moves a chat to the top of its owner's list without loading it; already loaded DbChat
     * instances keep their old timestamp.
     */
    @Transactional
    @Modifying
    @Query("UPDATE DbChat c SET c.updatedAt = CURRENT_TIMESTAMP WHERE c.id = :id")
    fun touchUpdatedAtById(@Param("id") id: UUID): Int
}
