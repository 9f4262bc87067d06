/*
 * Keeps an in-memory view of per-tenant LLM settings built from records on the just.tenants topic,
 * and serves it through TenantSettingsProvider. Each record either replaces a tenant's entry or
 * removes it. After every map change an LlmSettingsChangedEvent is published, so other components
 * can react.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.kafka.model.KafkaTenant
import de.braretix.ai.model.LlmProvider
import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap

@Component
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaTenantSettingsProvider(
    private val eventPublisher: ApplicationEventPublisher
) : TenantSettingsProvider {
    /**
     * The Kafka listener thread writes this map and callers of getLlmSettings read it. It starts
     * empty and holds only tenants whose records arrived since startup.
     */
    private val llmSettingsMap = ConcurrentHashMap<TenantId, LlmSettings>()

    @KafkaListener(
        id = "tenantsConsumer",
        containerFactory = "tenantContainerFactory",
        topics = ["just.tenants"],
        idIsGroup = false
    )
    fun listen(
        @Header(KafkaHeaders.RECEIVED_KEY) key: TenantId,
        @Payload(required = false) payload: KafkaTenant?
    ) {
        try {
           // A null payload, or one without llmSettings, is treated as removal of that tenant's
           // settings.
           val llmSettings = payload?.llmSettings
           if (llmSettings != null) {
               // Every stored entry uses the custom provider id; only the URL, API key and model
               // come from the record.
               llmSettingsMap[key] = LlmSettings(
                   LlmProvider.CUSTOM_PROVIDER_ID,
                   llmSettings.url,
                   llmSettings.apiKey,
                   llmSettings.model
               )
               // The event is published after the map write, so its listeners already see the new
               // value through getLlmSettings.
               eventPublisher.publishEvent(LlmSettingsChangedEvent(this, key))
               LOG.debug("Updated LLM settings for tenant {} and published change event", key)
           } else {
               llmSettingsMap.remove(key)
               eventPublisher.publishEvent(LlmSettingsChangedEvent(this, key, settingsRemoved = true))
               LOG.debug("Removed LLM settings for tenant {} and published removal event", key)
           }
        } catch (t: Throwable) {
            // Because the error is caught and only logged here, it never reaches the container's
            // error handler, so the record is not retried.
            LOG.error("Unable to update LLM settings for TenantId {}.", key, t)
        }
    }

    override fun getLlmSettings(tenantId: TenantId): LlmSettings? = llmSettingsMap[tenantId]

    companion object {
        @JvmStatic
        private val LOG: Logger = LoggerFactory.getLogger(KafkaTenantSettingsProvider::class.java)
    }
}
