/*
 * Bundles the search query variants with a resolved topic and a clarification flag.
 */
package de.braretix.ai.business

data class SearchQueries(
    val precisionQuery: String,
    val recallQuery: String?,
    val bm25Query: String,
    val domainScopedQuery: String?,
    val resolvedTopic: String?,
    val needsClarification: Boolean
)
