/*
 * Builds colon-separated reference ids of the form providerType:provider:sourceId, with an
 * optional :sectionKey suffix. It also provides helpers that format chunk, page and keyword
 * section keys. build validates its arguments, and RefId's own init then rejects any blank value.
 */
package de.braretix.ai.model

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

data class RefId(val value: String) {
    init {
        require(value.isNotBlank()) { "RefId value must not be blank" }
    }

    override fun toString(): String = value

    companion object {
        fun build(
            providerType: ProviderType,
            provider: String,
            sourceId: String,
            sectionKey: String? = null,
        ): RefId {
            require(provider.isNotBlank()) { "provider must not be blank" }
            require(sourceId.isNotBlank()) { "sourceId must not be blank" }
            // Blank keys are allowed because they are dropped below; a colon would add an extra
            // segment to the id.
            require(sectionKey == null || sectionKey.isBlank() || !sectionKey.contains(':')) {
                "sectionKey must not contain ':'"
            }

            val base = "${providerType.value}:$provider:$sourceId"
            // For example, EVIDENCE_PROVIDER with "web", "42" and key "page-3" gives
            // evidence_provider:web:42:page-3.
            val refIdStr = if (sectionKey.isNullOrBlank()) {
                base
            } else {
                "$base:$sectionKey"
            }
            return RefId(refIdStr)
        }

        enum class ProviderType(val value: String) {
            EVIDENCE_PROVIDER("evidence_provider"),
            TOOL("tool")
        }

        fun chunkSectionKey(chunkIndex: Int): String {
            require(chunkIndex >= 0) { "chunkIndex must be >= 0" }
            return "chunk-$chunkIndex"
        }

        fun pageSectionKey(page: Int): String {
            // Pages count from 1, while chunks count from 0.
            require(page >= 1) { "page must be >= 1" }
            return "page-$page"
        }

        fun keywordSectionKey(query: String): String {
            // Collapsing whitespace and lowercasing makes "  Foo   Bar" and "foo bar" produce the
            // same key.
            val normalized = query.trim().replace(Regex("\\s+"), " ").lowercase()
            require(normalized.isNotBlank()) { "query must not be blank" }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray(StandardCharsets.UTF_8))
            // first 12 hex characters of the SHA-256 digest
            val hash = digest.joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }.take(12)
            return "keyword-$hash"
        }
    }
}
