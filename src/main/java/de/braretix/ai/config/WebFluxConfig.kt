/*
 * Adds an AuthContextResolver to the custom argument resolvers that WebFlux uses for handler
 * method parameters. The resolver is built once, from the injected ToroConnector and
 * AuthorizationService, and shared by every request.
 */
package de.braretix.ai.config

import de.braretix.ai.authorization.AuthorizationService
import de.braretix.ai.config.security.AuthContextResolver

import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.config.WebFluxConfigurer
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer

@Configuration
class WebFluxConfig(
    private val toroConnector: ToroConnector,
    private val authorizationService: AuthorizationService,
) : WebFluxConfigurer {
    override fun configureArgumentResolvers(configurer: ArgumentResolverConfigurer) {
        configurer.addCustomResolver(AuthContextResolver(toroConnector, authorizationService))
    }
}
