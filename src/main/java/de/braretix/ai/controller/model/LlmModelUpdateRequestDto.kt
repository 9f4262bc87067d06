package de.braretix.ai.controller.model

import jakarta.validation.constraints.Size

/**
 * Represents a request to update the LLM model settings.
 *
 * @property model The model identifier to use for the LLM. This field is optional.
 * @property useRecommendedModel Whether the recommended model should be used.
 */
data class LlmModelUpdateRequestDto(
    @field:Size(max = LlmSettingsRequestDto.MODEL_MAX_LENGTH)
    val model: String? = null,
    val useRecommendedModel: Boolean = false,
)
