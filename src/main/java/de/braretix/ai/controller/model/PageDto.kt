/*
 * Generic page of results holding the items plus the page position, page size and overall totals.
 */
package de.braretix.ai.controller.model

data class PageDto<T>(
    val content: List<T>,
    val page: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
)
