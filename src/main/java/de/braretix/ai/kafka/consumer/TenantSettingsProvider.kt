package de.braretix.ai.kafka.consumer

import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId

/**
 * Provider for tenant-specific LLM settings.
 */
interface TenantSettingsProvider {
    /**
     * Gets the LLM settings for the given tenant.
     * 
     * @param tenantId the tenant identifier
     * @return the LLM settings, or null if not configured
     */
    fun getLlmSettings(tenantId: TenantId): LlmSettings?
}
