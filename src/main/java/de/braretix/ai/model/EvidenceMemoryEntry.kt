/*
 * Immutable record pairing evidence content with source identifiers, an optional uri and two
 * timestamps.
 */
package de.braretix.ai.model

import java.time.Instant

data class EvidenceMemoryEntry(
  val refId: RefId,
  val providerId: String,
  val sourceId: String,
  val title: String,
  val uri: String?,
  val content: String,
  val lastSeenAt: Instant,
  val lastUsedAt: Instant
)
