/*
 * JSON form of a tenant's LLM connection settings. Jackson fails when url, apiKey or model is
 * missing, and it ignores any other properties.
 */
package de.braretix.ai.kafka.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

data class KafkaLlmSettings @JsonCreator @JsonIgnoreProperties(ignoreUnknown = true) constructor(
    @JsonProperty(value = "url", required = true)
    val url: String,
    @JsonProperty(value = "apiKey", required = true)
    val apiKey: String,
    @JsonProperty(value = "model", required = true)
    val model: String
)
