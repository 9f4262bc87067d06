package de.braretix.ai.business

import de.braretix.ai.exception.NotFoundException
import de.braretix.ai.mapping.toDbLlmSettings
import de.braretix.ai.mapping.toLlmSettings
import de.braretix.ai.model.LlmProvider
import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import de.braretix.ai.persistence.LlmSettingsRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Service for managing LLM settings per tenant.
 */
@Service
class LlmSettingsService(
    private val llmSettingsRepository: LlmSettingsRepository,
    private val llmProviderClient: LlmProviderClient,
) {
    /**
     * Returns null when no settings row exists for the tenant; use getRequiredLlmSettings to fail
     * instead.
     */
    fun getLlmSettings(tenantId: TenantId): LlmSettings? {
        val dbLlmSettings = llmSettingsRepository.findById(tenantId.id)
        return dbLlmSettings.map { it.toLlmSettings() }.orElse(null)
    }

    fun getRequiredLlmSettings(tenantId: TenantId): LlmSettings {
        return getLlmSettings(tenantId)
            ?: throw NotFoundException("LLM settings not found for tenant $tenantId")
    }

    fun saveLlmSettings(tenantId: TenantId, llmSettings: LlmSettings): LlmSettings {
        // providerId is compared case-insensitively, so "custom" also needs a non-blank url; other
        // providers may leave url null or blank.
        require(!llmSettings.providerId.equals(LlmProvider.CUSTOM_PROVIDER_ID, ignoreCase = true) || !llmSettings.url.isNullOrBlank()) {
            "url is required when providerId is CUSTOM"
        }
        // A blank model is accepted only when the recommended model is used.
        require(llmSettings.useRecommendedModel || llmSettings.model.isNotBlank()) {
            "model is required unless useRecommendedModel is set"
        }

        // The provider client is called before anything is stored, so if it throws, no settings
        // are persisted.
        val settingsToPersist = if (llmSettings.useRecommendedModel) {
            // Let the provider client resolve and validate the recommended model.
            llmProviderClient.resolveAndValidateRecommendedModel(llmSettings)
        } else {
            // User supplied a model: validate it and store the resolved API mode.
            llmSettings.copy(
                apiMode = llmProviderClient.validateAndResolveApiMode(llmSettings)
            )
        }

        // Flushing here makes persistence errors surface inside this call; the result is mapped
        // from the saved entity, not from the input.
        val saved = llmSettingsRepository.saveAndFlush(settingsToPersist.toDbLlmSettings(tenantId))
        LOG.info("Saved LLM settings for tenant {}", tenantId)
        return saved.toLlmSettings()
    }

    /**
     * Updates the [model] (and the [useRecommendedModel] flag) of a tenant's settings,
     * keeping all other fields unchanged.
     *
     * Delegates to [saveLlmSettings] for validation and persistence.
     *
     * @param tenantId the tenant whose settings are updated
     * @param model the new model to use; `null` is passed on as an empty string
     * @param useRecommendedModel whether to use the provider's recommended model
     * @return the updated [LlmSettings] as persisted
     * @throws NotFoundException if no settings exist for the tenant
     * @throws IllegalArgumentException if the resulting settings fail validation
     */
    fun updateModel(tenantId: TenantId, model: String?, useRecommendedModel: Boolean): LlmSettings {
        val current = getRequiredLlmSettings(tenantId)
        // A null or empty model passes validation only when useRecommendedModel is true; otherwise
        // saveLlmSettings throws IllegalArgumentException.
        return saveLlmSettings(tenantId, current.copy(model = model ?: "", useRecommendedModel = useRecommendedModel))
    }

    @Transactional
    fun removeLlmSettings(tenantId: TenantId) {
        val existingSettings = llmSettingsRepository.findById(tenantId.id)
        // Removing settings that do not exist does nothing and logs nothing, so repeated calls are
        // harmless.
        if (existingSettings.isPresent) {
            llmSettingsRepository.delete(existingSettings.get())
            // The flush makes delete errors surface before the success log line.
            llmSettingsRepository.flush()
            LOG.info("Removed LLM settings for tenant {}", tenantId)
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(LlmSettingsService::class.java)
    }
}
