/*
 * Groups evidence items with follow-up resources; EMPTY holds neither.
 */
package de.braretix.ai.model

data class EvidenceBundle(
    val items: List<EvidenceItem>,
    val followUpResources: List<FollowUpResource> = emptyList(),
) {
    companion object {
        val EMPTY = EvidenceBundle(items = emptyList())
    }
}
