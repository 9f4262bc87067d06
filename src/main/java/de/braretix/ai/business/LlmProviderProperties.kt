/*
 * Spring binds the configured provider and recommended-model lists under just.ai into this
 * component. After binding, a PostConstruct check rejects any configured provider whose id equals
 * the reserved custom id.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmProvider
import jakarta.annotation.PostConstruct
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * Admin-configured LLM provider metadata, bound from `just.ai.providers` and `just.ai.recommended-models`.
 */
@Component
@ConfigurationProperties(prefix = "just.ai")
class LlmProviderProperties {
    var providers: List<LlmProviderConfig> = emptyList()
    var recommendedModels: List<RecommendedModelConfig> = emptyList()

    /**
     * Reserves the id `CUSTOM` (case-insensitively) for tenant-defined custom providers.
     */
    @PostConstruct
    fun validateNoCustomIdClash() {
        // The comparison ignores case, so custom or Custom also fails; require throws
        // IllegalArgumentException, which makes the bean's initialization fail.
        val clashing = providers.filter { it.id.equals(LlmProvider.CUSTOM_PROVIDER_ID, ignoreCase = true) }
        require(clashing.isEmpty()) {
            "just.ai.providers must not configure the reserved id 'CUSTOM' (case-insensitive, " +
                "found: ${clashing.map { it.id }}) - it is reserved for tenant-defined custom providers"
        }
    }
}
