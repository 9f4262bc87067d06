/*
 * Replays tenant records from the just.tenants Kafka topic into stored LLM settings until a single
 * completion marker row exists. Each record either saves settings, with the provider id resolved
 * from the legacy URL, or removes them when the payload or its settings are null. When the
 * migration listener container goes idle, the marker is saved and an in-memory flag is set, after
 * which further records are ignored. The bean is created unless just.kafka.enabled is set to a
 * value other than true.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmProvider
import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import de.braretix.ai.kafka.model.KafkaTenant
import de.braretix.ai.persistence.LlmSettingsMigrationStateRepository
import de.braretix.ai.persistence.model.DbLlmSettingsMigrationState
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.event.ListenerContainerIdleEvent
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Service
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class LlmSettingsMigrationService(
    private val llmSettingsMigrationStateRepository: LlmSettingsMigrationStateRepository,
    private val llmSettingsService: LlmSettingsService,
    private val llmProviderCatalog: LlmProviderCatalog,
) {
    companion object {
        const val LISTENER_ID = "llmSettingsMigrationConsumer"
        /**
         * This fixed id of the single marker row is used by both the existence check and the save.
         */
        val MIGRATION_STATE_ID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000001")
        const val COMPLETED_STATUS = "COMPLETED"
        private const val TOPIC = "just.tenants"
        private val LOG = LoggerFactory.getLogger(LlmSettingsMigrationService::class.java)
    }

    /**
     * The flag is volatile because the listener thread and the idle-event handler both read and
     * write it; it only moves from false to true.
     */
    @Volatile
    private var completed = false

    private fun isCompleted(): Boolean {
        if (!completed) {
            // Until the marker is found, every call queries the repository. Once it is true, the
            // cached value is returned and the database is no longer asked.
            completed = llmSettingsMigrationStateRepository.existsByIdAndStatus(MIGRATION_STATE_ID, COMPLETED_STATUS)
        }
        return completed
    }

    @KafkaListener(
        id = LISTENER_ID,
        topics = [TOPIC],
        containerFactory = "llmSettingsMigrationContainerFactory",
        idIsGroup = false,
    )
    fun listen(
        @Header(KafkaHeaders.RECEIVED_KEY) key: TenantId,
        @Payload(required = false) payload: KafkaTenant?,
    ) {
        if (isCompleted()) {
            LOG.debug("Ignoring Kafka tenant settings update after migration completion for tenant {}", key)
            return
        }

        // A null payload, such as a tombstone record, and a payload with null llmSettings both
        // fall to the removal branch.
        payload?.llmSettings?.let { llmSettings ->
            // Derive the providerId from the legacy URL; only a CUSTOM provider keeps the URL itself.
            val providerId = llmProviderCatalog.resolveProviderId(llmSettings.url)
            llmSettingsService.saveLlmSettings(
                key,
                LlmSettings(
                    providerId = providerId,
                    url = llmSettings.url.takeIf { providerId.equals(LlmProvider.CUSTOM_PROVIDER_ID, true) },
                    apiKey = llmSettings.apiKey,
                    model = llmSettings.model,
                ),
            )
            LOG.debug("Saved LLM settings for tenant {}", key)
        } ?: run {
            llmSettingsService.removeLlmSettings(key)
            LOG.debug("Removed LLM settings for tenant {}", key)
        }
    }

    // Marks the migration as completed once the migration listener goes idle, i.e. has reached the topic end.
    @EventListener
    @Transactional
    fun onKafkaListenerIdle(event: ListenerContainerIdleEvent) {
        val listenerId = event.listenerId
        // Container ids are expected to be the listener id plus a dash and a suffix, for example
        // llmSettingsMigrationConsumer-0; idle events from other listeners are skipped.
        if (!listenerId.startsWith("$LISTENER_ID-")) {
            return
        }

        if (isCompleted()) {
            return
        }

        // The flag is set only after the save returns, so a failed save leaves it false and a
        // later idle event tries again.
        llmSettingsMigrationStateRepository.save(
            DbLlmSettingsMigrationState(
                id = MIGRATION_STATE_ID,
                status = COMPLETED_STATUS,
            ),
        )
        completed = true
        LOG.info("Marked LLM settings Kafka migration as completed after listener reached topic end")
    }
}
