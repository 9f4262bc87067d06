package de.braretix.ai.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import de.braretix.ai.model.TenantId

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.ExchangeFilterFunction
import org.springframework.web.reactive.function.client.WebClient

import reactor.core.publisher.Mono

@Service
class ToroConnector(
    webClientBuilder: WebClient.Builder,
    authHeaderForwardingFilter: ExchangeFilterFunction,
    @Value("\${just.toro.internal.baseurl}") toroBaseUrl: String
) {
    private val webClient: WebClient = webClientBuilder
        .baseUrl(toroBaseUrl)
        .filter(authHeaderForwardingFilter)
        .build()

    companion object {
        // Unknown fields in the response are skipped rather than failing deserialization.
        @JsonIgnoreProperties(ignoreUnknown = true)
        private data class AvailableAppDto(
            val appId: String,
            val type: String? = null,
        ) {
            /**
             * Checks if this app matches the given tenant and returns its core app ID if valid.
             * Only returns the coreAppId when the appId follows the pattern APP, coreAppId_tenantId.
             * For example: APP,time_<tenantId> -> time (if tenantId matches)
             *
             * @param tenantId The tenant ID to validate against
             * @return The lowercase core app ID if the appId matches the pattern and tenant, null otherwise
             */
            fun toCoreAppId(tenantId: TenantId): String? = parseAppId(appId, tenantId)

            /**
             * For example, "APP,time_<tenantId>" yields "time". Returns null for any other prefix,
             * an extra comma, an app name containing "_", or another tenant.
             */
            private fun parseAppId(fullAppId: String, tenantId: TenantId): String? {
                val parts = fullAppId.split(",")
                if (parts.size != 2) return null

                val (prefix, rest) = parts
                if (prefix != "APP") return null

                val segments = rest.split("_")
                if (segments.size != 2) return null

                val (appName, tenantPart) = segments
                // This is an exact string comparison, so case and formatting of the id must match.
                if (tenantPart != tenantId.id.toString()) return null

                return appName.lowercase()
            }
        }
    }

    /**
     * Only apps of type "CORE" whose id parses for this tenant are kept. Others are dropped
     * silently, and the result is an empty list when none match.
     */
    fun getAvailableCoreAppIds(tenantId: TenantId, client: String = "DESKTOP"): Mono<List<String>> =
        webClient.get()
            .uri { uriBuilder ->
                uriBuilder.path("/context/api/v1/appConfig/availableApps")
                    .queryParam("client", client)
                    .build()
            }
            .retrieve()
            .bodyToFlux(AvailableAppDto::class.java)
            .filter { it.type == "CORE" }
            .mapNotNull { it.toCoreAppId(tenantId) }
            .collectList()
}
