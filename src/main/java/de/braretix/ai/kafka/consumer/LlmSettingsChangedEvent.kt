package de.braretix.ai.kafka.consumer

import de.braretix.ai.model.TenantId
import org.springframework.context.ApplicationEvent

/**
 * Event that is published when LLM settings for a tenant are changed.
 *
 * This event is published by [KafkaTenantSettingsProvider] when tenant
 * settings messages are received from Kafka and LLM settings are updated
 * or removed.
 */
class LlmSettingsChangedEvent(
    source: Any,
    val tenantId: TenantId,
    val settingsRemoved: Boolean = false
) : ApplicationEvent(source)
