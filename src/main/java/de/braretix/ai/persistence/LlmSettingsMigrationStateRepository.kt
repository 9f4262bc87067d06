/*
 * Spring Data access to migration-state rows by UUID, with a derived query that checks whether one
 * id has a given status.
 */
package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbLlmSettingsMigrationState
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface LlmSettingsMigrationStateRepository : JpaRepository<DbLlmSettingsMigrationState, UUID> {
    fun existsByIdAndStatus(id: UUID, status: String): Boolean
}
