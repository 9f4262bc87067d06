package de.braretix.ai.model

/**
 * equals and hashCode still compare apiKey, while toString hides it.
 */
data class LlmSettings(
    val providerId: String,
    val url: String?,
    val apiKey: String,
    val model: String,
    val apiMode: LlmApiMode = LlmApiMode.CHAT_COMPLETIONS,
    val useRecommendedModel: Boolean = false,
) {
    // Keeps the API key out of logs and debug output.
    override fun toString(): String =
        "LlmSettings(providerId=$providerId, url=$url, apiKey=***REDACTED***, model=$model" +
            ", apiMode=$apiMode, useRecommendedModel=$useRecommendedModel)"
}
