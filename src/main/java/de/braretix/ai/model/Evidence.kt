/*
 * Carries one piece of evidence with its RefId and reference number.
 */
package de.braretix.ai.model

data class Evidence(
    val refId: RefId,
    val refNum: Int,
    val providerId: String,
    val sourceId: String,
    val title: String,
    val uri: String?,
    val content: String,
)
