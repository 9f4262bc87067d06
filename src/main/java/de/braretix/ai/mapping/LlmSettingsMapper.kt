/*
 * Converts LLM settings between the stored row, the domain model, the API response and the API
 * request. The stored and domain forms copy their shared fields one to one, and the tenant id is
 * unwrapped to its raw value only on the way to storage. The response form resolves its URL
 * through the provider catalog and masks the key by default.
 */
package de.braretix.ai.mapping

import de.braretix.ai.business.LlmProviderCatalog
import de.braretix.ai.controller.model.LlmSettingsDto
import de.braretix.ai.controller.model.LlmSettingsRequestDto
import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import de.braretix.ai.persistence.model.DbLlmSettings
import de.braretix.ai.util.maskSecret

fun DbLlmSettings.toLlmSettings(): LlmSettings {
    return LlmSettings(
        providerId = providerId,
        url = url,
        apiKey = apiKey,
        model = model,
        apiMode = apiMode,
        useRecommendedModel = useRecommendedModel
    )
}

fun LlmSettings.toDbLlmSettings(tenantId: TenantId): DbLlmSettings {
    return DbLlmSettings(
        tenantId = tenantId.id,
        providerId = providerId,
        url = url,
        apiKey = apiKey,
        model = model,
        apiMode = apiMode,
        useRecommendedModel = useRecommendedModel
    )
}

/**
 * The URL comes from the catalog's resolveUrl rather than the stored field, and the key passes
 * through maskSecret unless masked is false.
 */
fun LlmSettings.toDto(llmProviderCatalog: LlmProviderCatalog, masked: Boolean = true): LlmSettingsDto {
    return LlmSettingsDto(
        providerId = providerId,
        url = llmProviderCatalog.resolveUrl(this),
        apiKey = if (masked) apiKey.maskSecret() else apiKey,
        model = model,
        useRecommendedModel = useRecommendedModel,
    )
}

/**
 * A null model becomes an empty string.
 */
fun LlmSettingsRequestDto.toLlmSettings(): LlmSettings {
    return LlmSettings(
        providerId = providerId,
        url = url,
        apiKey = apiKey,
        model = model ?: "",
        useRecommendedModel = useRecommendedModel
    )
}
