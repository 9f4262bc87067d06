/*
 * Bundles user text, history text and search queries into one immutable input.
 */
package de.braretix.ai.model

import de.braretix.ai.business.SearchQueries

data class EvidenceProviderInput(
  val userText: String,
  val historyText: String,
  val searchQueries: SearchQueries
)
