/*
 * Builds the listener container factory used by the tenant listener. It is active unless
 * just.kafka.enabled is set to something other than true. Keys and values are decoded by wrapped
 * tenant deserializers, failed records are retried with a fixed back-off, and each instance joins
 * its own consumer group.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.kafka.consumer.KafkaConsumerConfiguration.Companion.BACKOFF_INTERVAL
import de.braretix.ai.kafka.consumer.KafkaConsumerConfiguration.Companion.BACKOFF_RETRY
import de.braretix.ai.kafka.model.KafkaTenant
import de.braretix.ai.model.TenantId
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
import java.util.UUID

@Configuration
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaTenantConfig(private val kafkaConsumerConfiguration: KafkaConsumerConfiguration) {

    @Bean
    fun tenantContainerFactory(
        jsonMapper: JsonMapper
    ): KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<TenantId, KafkaTenant>> {
        val containerFactory = ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant>().apply {
            // Wrapping both deserializers means a record that cannot be decoded is passed to the
            // error handler instead of failing the consumer's poll on every attempt.
            setConsumerFactory(DefaultKafkaConsumerFactory(
                kafkaConsumerConfiguration.defaultConsumerConfig(),
                ErrorHandlingDeserializer(TenantIdDeserializer()),
                ErrorHandlingDeserializer(KafkaTenantDeserializer(jsonMapper))
            ))
            // A failed record is retried BACKOFF_RETRY times, BACKOFF_INTERVAL milliseconds apart,
            // before the handler gives up on it.
            setCommonErrorHandler(
                DefaultErrorHandler(FixedBackOff(BACKOFF_INTERVAL, BACKOFF_RETRY))
            )
        }
        // The random suffix gives every instance and every restart a separate group, so each
        // instance receives all tenant records instead of sharing partitions.
        containerFactory.containerProperties.setGroupId("just.ai-service.tenantsConsumer_${UUID.randomUUID()}")

        return containerFactory
    }

}
