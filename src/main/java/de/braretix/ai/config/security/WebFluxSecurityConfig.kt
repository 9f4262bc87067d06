/*
 * Defines the WebFlux security chain. A JWT filter sits at the AUTHENTICATION position and
 * authenticates requests with the injected JwtVerifier. Paths under the internal pattern are
 * skipped by that filter and permitted without login, and every other exchange must be
 * authenticated.
 */
package de.braretix.ai.config.security

import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity
import org.springframework.security.config.web.server.SecurityWebFiltersOrder
import org.springframework.security.config.web.server.ServerHttpSecurity
import org.springframework.security.web.server.SecurityWebFilterChain
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher

@Configuration
@EnableWebFluxSecurity
class WebFluxSecurityConfig(
    private val jwtVerifier: JwtVerifier,
) {
    /**
     * One pattern feeds both the filter's ignore matcher and permitAll, so the two exclusions stay
     * in step.
     */
    private val internalApi = "/internal/**"

    @Bean
    fun springSecurityFilterChain(http: ServerHttpSecurity): SecurityWebFilterChain {
        val jwtFilter = ReactiveJwtAuthenticationProcessingFilter(jwtVerifier)
            .also { it.applyIgnoreFilterMatcher(PathPatternParserServerWebExchangeMatcher(internalApi)) }

        // With anonymous enabled, internal requests carry an anonymous authentication, and
        // AuthContextResolver rejects that as an unknown authentication. Frame options DENY
        // forbids embedding responses in frames.
        return http.exceptionHandling(Customizer.withDefaults())
            .csrf { csrfSpec -> csrfSpec.disable() }
            .headers { headerSpec -> headerSpec.frameOptions { spec -> spec.mode(XFrameOptionsServerHttpHeadersWriter.Mode.DENY) } }
            .anonymous(Customizer.withDefaults())
            .authorizeExchange { exchange ->
                exchange
                    .pathMatchers(internalApi).permitAll()
                    .anyExchange().authenticated()
            }
            .addFilterAt(jwtFilter, SecurityWebFiltersOrder.AUTHENTICATION)
            .build()
    }
}
