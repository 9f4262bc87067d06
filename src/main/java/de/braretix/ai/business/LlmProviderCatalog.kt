package de.braretix.ai.business

import de.braretix.ai.model.LlmApiType
import de.braretix.ai.model.LlmProvider
import de.braretix.ai.model.LlmSettings
import org.springframework.stereotype.Service

/**
 * Catalog for configured LLM providers, their model-listing endpoints and recommended models.
 */
@Service
class LlmProviderCatalog(
    private val llmProviderProperties: LlmProviderProperties,
) {
    /** Returns all configured providers and the custom fallback entry. */
    fun listProviders(): List<LlmProvider> =
        llmProviderProperties.providers.map { provider ->
            LlmProvider.Predefined(
                id = provider.id,
                name = provider.name,
                baseUrl = provider.baseUrl,
                apiType = provider.apiType,
                supportsRecommendedModel = recommendedModelCandidates(provider.id).isNotEmpty(),
            )
        } + LlmProvider.Custom

    /** Resolves the effective base URL for custom settings or configured providers. */
    fun resolveUrl(settings: LlmSettings): String {
        // Provider ids compare case-insensitively, so any casing of "custom" uses the url from the
        // settings. Any other id must be configured, or error() throws IllegalStateException.
        if (!settings.providerId.equals(LlmProvider.CUSTOM_PROVIDER_ID, ignoreCase = true)) {
            return configuredProviderById(settings.providerId)?.baseUrl
                ?: error("No configured base url for provider ${settings.providerId}")
        }
        // Custom settings without a url are rejected with IllegalArgumentException.
        return settings.url
            ?: throw IllegalArgumentException("LlmSettings with providerId=CUSTOM must have a url")
    }

    /** Resolves the configured provider id that owns the provided URL. */
    fun resolveProviderId(url: String): String {
        // Plain case-insensitive prefix match where the first configured provider wins. When one
        // base URL is a prefix of another, list order decides the owner.
        val providerId = llmProviderProperties.providers.firstOrNull { config ->
            url.lowercase().startsWith(config.baseUrl.lowercase())
        }?.id
        // URLs matching no configured base URL are treated as custom.
        return providerId ?: LlmProvider.CUSTOM_PROVIDER_ID
    }

    /**
     * Resolves the API type for a configured provider ID.
     *
     * Unknown provider IDs, including the custom fallback, use the OpenAI-compatible API type.
     */
    fun resolveProviderApiType(providerId: String): LlmApiType =
        configuredProviderById(providerId)?.apiType ?: LlmApiType.OPENAI

    /** Returns the model-listing base url and API type for the provided provider URL. */
    fun resolveModelListing(url: String): LlmModelListing {
        // Resolving the id again finds no config for unmatched URLs. Listing then uses the given
        // url with the OpenAI-compatible type.
        val provider = configuredProviderById(resolveProviderId(url))
        return LlmModelListing(
            baseUrl = provider?.modelsBaseUrl ?: url,
            apiType = provider?.apiType ?: LlmApiType.OPENAI,
        )
    }

    /** Returns the configured recommended model names for a provider. */
    fun recommendedModelCandidates(providerId: String): List<String> =
        llmProviderProperties.recommendedModels
            .firstOrNull { it.providerId.equals(providerId, ignoreCase = true) }
            ?.models
            .orEmpty()

    /**
     * Ids match case-insensitively, and with duplicate ids the first configured entry wins.
     */
    private fun configuredProviderById(providerId: String): LlmProviderConfig? =
        llmProviderProperties.providers.firstOrNull { it.id.equals(providerId, ignoreCase = true) }
}
