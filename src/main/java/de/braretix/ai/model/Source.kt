/*
 * Holds a RefId with its reference number, title and optional URI.
 */
package de.braretix.ai.model

data class Source(
    val refId: RefId,
    val refNum: Int,
    val sourceId: String,
    val title: String,
    val uri: String?,
)
