/*
 * Flattens a provider into LlmProviderDto, marking predefined providers as not customizable and
 * custom ones as customizable.
 */
package de.braretix.ai.mapping

import de.braretix.ai.controller.model.LlmProviderDto
import de.braretix.ai.model.LlmProvider

/**
 * Custom providers send no base URL and always report no recommended-model support, while
 * predefined ones pass their own flag through.
 */
fun LlmProvider.toDto(): LlmProviderDto =
    when (this) {
        is LlmProvider.Predefined ->
            LlmProviderDto(
                id = id,
                name = name,
                baseUrl = baseUrl,
                customizable = false,
                supportsRecommendedModel = this.supportsRecommendedModel,
            )

        is LlmProvider.Custom ->
            LlmProviderDto(
                id = id,
                name = name,
                baseUrl = null,
                customizable = true,
                supportsRecommendedModel = false,
            )
    }
