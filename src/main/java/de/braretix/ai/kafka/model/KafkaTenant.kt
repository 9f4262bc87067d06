/*
 * Tenant record value consumed from Kafka. The id and name must be present, while llmSettings may
 * be absent or null. Unknown JSON properties are skipped during reading.
 */
package de.braretix.ai.kafka.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.ai.model.TenantId

data class KafkaTenant @JsonCreator @JsonIgnoreProperties(ignoreUnknown = true) constructor(
    @JsonProperty(value = "id", required = true)
    val id: TenantId,
    @JsonProperty(value = "name", required = true)
    val name: String,
    @JsonProperty("llmSettings")
    val llmSettings: KafkaLlmSettings?
)
