package de.braretix.ai.business

import de.braretix.ai.model.LlmApiType

/**
 * Config bean for a supported LLM provider.
 */
data class LlmProviderConfig(
    /** Identifier of the provider. */
    val id: String,
    /** Display name of the provider. */
    val name: String,
    /** Provider-specific base URL. */
    val baseUrl: String,
    /** API family the provider uses. */
    val apiType: LlmApiType = LlmApiType.OPENAI,
    /** Optional override for the provider model listing endpoint. */
    val modelsBaseUrl: String? = null,
)
