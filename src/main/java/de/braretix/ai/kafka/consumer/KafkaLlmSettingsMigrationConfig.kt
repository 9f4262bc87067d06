/*
 * Builds the listener container factory for tenant records keyed by TenantId, under a consumer
 * group of their own. It starts from the shared consumer map and adds the group id. Both
 * deserializers are wrapped, so a bad key or value reaches the error handler and does not break
 * the poll loop. Idle events are published after quiet periods, and a failing record is retried
 * with a fixed backoff.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.kafka.consumer.KafkaConsumerConfiguration.Companion.BACKOFF_INTERVAL
import de.braretix.ai.kafka.consumer.KafkaConsumerConfiguration.Companion.BACKOFF_RETRY
import de.braretix.ai.kafka.model.KafkaTenant
import de.braretix.ai.model.TenantId
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.config.KafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.FixedBackOff
import tools.jackson.databind.json.JsonMapper

@Configuration
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaLlmSettingsMigrationConfig(
    private val kafkaConsumerConfiguration: KafkaConsumerConfiguration
) {

    @Bean
    fun llmSettingsMigrationContainerFactory(
        jsonMapper: JsonMapper
    ): KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<TenantId, KafkaTenant>> {
        val factory = ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant>()
        val consumerConfigs = kafkaConsumerConfiguration.defaultConsumerConfig()
        // The fixed group id replaces any configured one, so offsets are tracked apart from other
        // consumers. Combined with earliest reset, a new group reads the topic from the start.
        consumerConfigs[ConsumerConfig.GROUP_ID_CONFIG] = MIGRATION_GROUP_ID
        factory.setConsumerFactory(DefaultKafkaConsumerFactory(
            consumerConfigs,
            ErrorHandlingDeserializer(TenantIdDeserializer()),
            ErrorHandlingDeserializer(KafkaTenantDeserializer(jsonMapper))
        ))
        // The container publishes a ListenerContainerIdleEvent whenever no records arrive for 10
        // 000 ms.
        factory.containerProperties.idleEventInterval = IDLE_EVENT_INTERVAL_MS
        // FixedBackOff(1000, 1) allows one retry after 1000 ms, so a record gets two attempts in
        // total before the handler stops retrying it.
        factory.setCommonErrorHandler(DefaultErrorHandler(FixedBackOff(BACKOFF_INTERVAL, BACKOFF_RETRY)))
        return factory
    }

    companion object {
        private const val MIGRATION_GROUP_ID = "just.ai-service.llm-settings-migration"
        private const val IDLE_EVENT_INTERVAL_MS = 10_000L
    }
}
