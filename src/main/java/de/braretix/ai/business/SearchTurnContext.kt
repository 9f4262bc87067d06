/*
 * Keeps evidence by RefId in insertion order under a lock; the first evidence registered for an id
 * wins and later duplicates are ignored.
 */
package de.braretix.ai.business

import de.braretix.ai.model.Evidence
import de.braretix.ai.model.RefId

class SearchTurnContext {
    private val knownEvidence = linkedMapOf<RefId, Evidence>()

    @Synchronized
    fun findEvidence(refId: RefId): Evidence? = knownEvidence[refId]

    @Synchronized
    fun registerEvidence(evidence: Evidence) {
        knownEvidence.putIfAbsent(evidence.refId, evidence)
    }
}
