/*
 * Holds a base URL together with the LLM API type used there.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmApiType

data class LlmModelListing(val baseUrl: String, val apiType: LlmApiType)
