/*
 * Periodically re-resolves the model for each settings row returned by
 * findAllByUseRecommendedModelTrue, at the rate set by the
 * just.ai.recommended-model-refresh.interval property and once as soon as scheduling starts.
 * refresh reads these rows in pages of PAGE_SIZE sorted by tenantId and asks LlmProviderClient for
 * the current recommended model and api mode. It saves a row only when either value differs. A
 * failure for one tenant is logged and the loop moves on, and each run ends with a log of how many
 * rows were checked and updated.
 */
package de.braretix.ai.business

import de.braretix.ai.mapping.toLlmSettings
import de.braretix.ai.persistence.LlmSettingsRepository
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
class RecommendedModelRefreshJob(
    private val llmSettingsRepository: LlmSettingsRepository,
    private val llmProviderClient: LlmProviderClient,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(RecommendedModelRefreshJob::class.java)
        private const val PAGE_SIZE = 1000
        private val SORT = Sort.by("tenantId")
    }

    @Scheduled(fixedRateString = "\${just.ai.recommended-model-refresh.interval}", initialDelay = 0)
    fun refresh() {
        var checked = 0
        var updated = 0
        var page = 0
        // Offset paging stays stable because the pages are ordered by tenant id and saving changes
        // only model and apiMode, so rows never leave the filtered set or move.
        var slice = llmSettingsRepository.findAllByUseRecommendedModelTrue(PageRequest.of(page, PAGE_SIZE, SORT))
        while (true) {
            for (dbLlmSettings in slice.content) {
                checked++
                try {
                    val resolved = llmProviderClient.resolveAndValidateRecommendedModel(dbLlmSettings.toLlmSettings())
                    // Comparing both fields keeps unchanged rows from being written, so updated
                    // counts only real changes.
                    if (resolved.model != dbLlmSettings.model || resolved.apiMode != dbLlmSettings.apiMode) {
                        dbLlmSettings.apply {
                            model = resolved.model
                            apiMode = resolved.apiMode
                        }
                        llmSettingsRepository.save(dbLlmSettings)
                        updated++
                        LOG.info("Updated recommended model for tenant {} to {}", dbLlmSettings.tenantId, resolved.model)
                    }
                } catch (e: Throwable) {
                    LOG.error("Failed to refresh recommended model for tenant {}", dbLlmSettings.tenantId, e)
                }
            }
            if (!slice.hasNext()) {
                break
            }
            page++
            slice = llmSettingsRepository.findAllByUseRecommendedModelTrue(PageRequest.of(page, PAGE_SIZE, SORT))
        }
        LOG.info("Recommended model refresh finished: checked={}, updated={}", checked, updated)
    }
}
