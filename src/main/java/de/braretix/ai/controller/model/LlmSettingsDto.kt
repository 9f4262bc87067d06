/*
 * Immutable LLM settings whose fields are all non-null, with a string form that hides the API key.
 */
package de.braretix.ai.controller.model

data class LlmSettingsDto(
    val providerId: String,
    val url: String,
    val apiKey: String,
    val model: String,
    val useRecommendedModel: Boolean,
) {
    /**
     * Prints every field except apiKey, which appears only as a fixed marker.
     */
    override fun toString(): String =
        "LlmSettingsDto(" +
        "providerId=$providerId, url=$url, apiKey=***REDACTED***, " +
        "model=$model, useRecommendedModel=$useRecommendedModel)"
}
