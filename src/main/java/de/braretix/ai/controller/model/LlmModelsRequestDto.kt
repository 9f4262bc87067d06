package de.braretix.ai.controller.model

import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.Size
import org.hibernate.validator.constraints.URL

/**
 * Represents a request to get available LLM models.
 *
 * @property url The URL of the LLM service.
 * @property apiKey The API key for the LLM service.
 */
data class LlmModelsRequestDto(
    @field:NotBlank
    @field:Size(max = LlmSettingsRequestDto.URL_MAX_LENGTH)
    @field:URL
    val url: String,
    @field:NotBlank
    @field:Size(max = LlmSettingsRequestDto.API_KEY_MAX_LENGTH)
    val apiKey: String,
) {
    /** Keeps the cleartext apiKey out of the string representation. */
    override fun toString(): String = "LlmModelsRequestDto(url=$url, apiKey=***REDACTED***)"
}
