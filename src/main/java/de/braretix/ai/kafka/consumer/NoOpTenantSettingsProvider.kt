/*
 * Replaces the Kafka-backed provider when just.kafka.enabled is false. It logs once when created
 * and reports no settings for any tenant.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Component

@Component
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "false")
class NoOpTenantSettingsProvider : TenantSettingsProvider {
    init {
        LOG.info("Kafka is disabled - using no-op TenantSettingsProvider. LLM settings will not be available.")
    }

    /**
     * This always returns null, so callers behave as if no tenant has custom LLM settings.
     */
    override fun getLlmSettings(tenantId: TenantId): LlmSettings? = null

    companion object {
        @JvmStatic
        private val LOG: Logger = LoggerFactory.getLogger(NoOpTenantSettingsProvider::class.java)
    }
}
