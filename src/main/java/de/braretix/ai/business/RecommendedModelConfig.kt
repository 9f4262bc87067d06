/*
 * Pairs a provider id with model names, an empty list by default.
 */
package de.braretix.ai.business

data class RecommendedModelConfig(
    val providerId: String,
    val models: List<String> = emptyList()
)
