/*
 * Resource with a required id and title; the other three fields default to null.
 */
package de.braretix.ai.model

data class FollowUpResource(
  val id: String,
  val title: String,
  val type: String? = null,
  val score: Double? = null,
  val suggestedToolQuery: String? = null
)
