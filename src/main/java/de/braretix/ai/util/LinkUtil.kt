/*
 * Turns a canonical search id string into an in-app link path chosen by the id's type, returning
 * the input unchanged if parsing throws.
 */
package de.braretix.ai.util

import de.braretix.search.shared.model.SearchableId

fun String.getUri(): String =
    try {
        getUri(SearchableId.fromCanonicalId(this))
    } catch (e: Throwable) {
        this
    }

/**
 * Wiki articles embed the full canonical id, and unknown types return it as is.
 */
fun getUri(id: SearchableId): String = when (id.type) {
    "POST" -> "/just/news/posts/${id.value}"
    "WIKI_ARTICLE" -> "/just/wiki/articles/${id.toCanonicalId()}"
    "PROFILE" -> "/just/people/profile/${id.value}"
    "DRIVE_DOCUMENT" -> "/just/ai/chat?previewDocumentId=${id.value}"
    else -> id.toCanonicalId()
}
