/*
 * Loads remembered evidence for one chat on the first get and reuses that list for the loader's
 * lifetime. Each stored entry gets a fresh reference number from RefNumberProvider, and entries
 * with a repeated refId are dropped, keeping the first.
 */
package de.braretix.ai.business

import de.braretix.ai.model.ChatId
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.EvidenceMemoryEntry

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EvidenceMemoryLoader(
    private val chatId: ChatId,
    private val evidenceMemoryService: EvidenceMemoryService,
    private val refNumberProvider: RefNumberProvider,
    private val maxItems: Int
) {
    private val evidence: List<Evidence> by lazy { load() }

    fun get(): List<Evidence> = evidence

    /**
     * Numbers are drawn before distinctBy, so a dropped duplicate still uses one. On failure the
     * empty default is what the lazy property keeps, and no reload is attempted.
     */
    private fun load(): List<Evidence> = runCatching {
        evidenceMemoryService.getEvidenceMemoryItems(chatId, maxItems)
            .map { it.toEvidence(refNum = refNumberProvider.getRefNumber()) }
            .distinctBy { it.refId }
    }.onFailure { e ->
        LOG.warn("Failed to load evidence memory for chatId={}", chatId, e)
    }.getOrDefault(emptyList())

    private fun EvidenceMemoryEntry.toEvidence(refNum: Int) = Evidence(
        refId = refId,
        refNum = refNum,
        providerId = providerId,
        sourceId = sourceId,
        title = title,
        uri = uri,
        content = content
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(EvidenceMemoryLoader::class.java)
    }
}
