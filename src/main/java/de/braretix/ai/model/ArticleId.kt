/*
 * UUID-backed id whose type is WIKI_ARTICLE.
 */
package de.braretix.ai.model

import java.util.UUID

class ArticleId : AbstractUUID {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.WIKI_ARTICLE
    }
}
