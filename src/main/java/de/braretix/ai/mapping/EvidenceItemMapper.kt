/*
 * Turns evidence items into Evidence, giving each the reference number passed in.
 */
package de.braretix.ai.mapping

import de.braretix.ai.model.Evidence
import de.braretix.ai.model.EvidenceItem

internal fun EvidenceItem.toEvidence(refNum: Int): Evidence =
    Evidence(
        refId = this.refId(),
        refNum = refNum,
        providerId = this.providerId,
        sourceId = this.sourceId,
        title = this.title,
        uri = this.uri,
        content = this.content,
    )

/**
 * nextRefNum runs once per item in list order, so a counter yielding 5 and then 6 numbers two
 * items 5 and 6.
 */
internal fun List<EvidenceItem>.toEvidence(nextRefNum: () -> Int): List<Evidence> = this.map { it.toEvidence(nextRefNum()) }
