/*
 * Spring Data access to LLM settings rows by UUID, with a derived query that pages through only
 * the rows whose useRecommendedModel flag is true.
 */
package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbLlmSettings
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface LlmSettingsRepository : JpaRepository<DbLlmSettings, UUID> {
    fun findAllByUseRecommendedModelTrue(pageable: Pageable): Page<DbLlmSettings>
}
