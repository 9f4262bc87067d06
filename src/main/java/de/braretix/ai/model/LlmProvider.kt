/*
 * Sealed provider hierarchy: data-class Predefined providers carrying base URL and API type, and a
 * single Custom object.
 */
package de.braretix.ai.model

sealed interface LlmProvider {
  val id: String
  val name: String

  data class Predefined(
    override val id: String,
    override val name: String,
    val baseUrl: String,
    val apiType: LlmApiType,
    val supportsRecommendedModel: Boolean = false
  ) : LlmProvider

  data object Custom : LlmProvider {
    /**
     * Reads the companion constant, so id checks against CUSTOM_PROVIDER_ID match Custom.
     */
    override val id = CUSTOM_PROVIDER_ID
    override val name = "Custom"
  }

  companion object {
    const val CUSTOM_PROVIDER_ID = "CUSTOM"
  }
}
