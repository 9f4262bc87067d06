/*
 * A named source of evidence that turns provider input into an evidence bundle.
 */
package de.braretix.ai.business

import de.braretix.ai.model.EvidenceBundle
import de.braretix.ai.model.EvidenceProviderInput

interface EvidenceProvider {
    val id: String

    fun provide(input: EvidenceProviderInput): EvidenceBundle
}
