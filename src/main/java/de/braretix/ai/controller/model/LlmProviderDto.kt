/*
 * Immutable provider description with identifier, name, optional base URL and two capability
 * flags.
 */
package de.braretix.ai.controller.model

data class LlmProviderDto(
    val id: String,
    val name: String,
    val baseUrl: String?,
    val customizable: Boolean,
    val supportsRecommendedModel: Boolean,
)
