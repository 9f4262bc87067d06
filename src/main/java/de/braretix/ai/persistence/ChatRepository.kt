package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChat
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

internal interface ChatRepository : JpaRepository<DbChat, UUID> {
    /**
     * Returns one owner's chats within one tenant, newest first, one page at a time.
     */
    fun findByTenantIdAndOwnerOrderByCreatedAtDesc(tenantId: UUID, owner: Long, pageable: Pageable): Page<DbChat>
}
