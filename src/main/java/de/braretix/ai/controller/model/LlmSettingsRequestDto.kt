/*
 * Incoming LLM settings whose Bean Validation constraints take effect only when a validator runs,
 * with url and model optional and null by default and useRecommendedModel false by default.
 */
package de.braretix.ai.controller.model

import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.NotNull
import jakarta.validation.constraints.Size
import org.hibernate.validator.constraints.URL

data class LlmSettingsRequestDto(
    @field:NotNull val providerId: String,
    @field:Size(max = LlmSettingsRequestDto.URL_MAX_LENGTH)
    @field:URL
    val url: String? = null,
    @field:NotBlank
    @field:Size(max = LlmSettingsRequestDto.API_KEY_MAX_LENGTH)
    val apiKey: String,
    @field:Size(max = LlmSettingsRequestDto.MODEL_MAX_LENGTH)
    val model: String? = null,
    val useRecommendedModel: Boolean = false,
) {
    /**
     * Prints every field, but apiKey appears only as a fixed marker.
     */
    override fun toString(): String =
        "LlmSettingsRequestDto(" +
        "providerId=$providerId, url=$url, apiKey=***REDACTED***, " +
        "model=$model, useRecommendedModel=$useRecommendedModel)"

    companion object {
        const val URL_MAX_LENGTH = 1024
        const val API_KEY_MAX_LENGTH = 1024
        const val MODEL_MAX_LENGTH = 255
    }
}
