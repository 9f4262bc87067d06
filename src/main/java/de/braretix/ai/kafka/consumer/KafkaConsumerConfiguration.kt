/*
 * Turns Kafka listener support on when just.kafka.enabled is true or missing. It also supplies a
 * base consumer property map, built from Spring Boot's Kafka properties, that listener factories
 * extend. Its companion holds the backoff values those factories share.
 */
package de.braretix.ai.kafka.consumer

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka

@Configuration
@EnableKafka
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaConsumerConfiguration(
    private val kafkaProperties: KafkaProperties
) {
    fun defaultConsumerConfig(): MutableMap<String, Any> {
        val props = kafkaProperties.buildConsumerProperties()
        // A consumer group with no committed offset starts from the oldest record in each
        // partition, not only from records that arrive later.
        props[ConsumerConfig.AUTO_OFFSET_RESET_CONFIG] = "earliest"
        return props
    }

    companion object {
        const val BACKOFF_INTERVAL: Long = 1000
        const val BACKOFF_RETRY = 1L
    }
}
