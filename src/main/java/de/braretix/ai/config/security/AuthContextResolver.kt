/*
 * Turns controller parameters of type AuthContext into values taken from the reactive security
 * context. resolveArgument succeeds only for a JwtAuthenticationToken: its subject becomes the
 * ProfileId, its "tenantId" custom claim becomes the TenantId, and both are combined with the
 * shared ToroConnector and AuthorizationService. A missing context, a null or unknown
 * authentication, or a missing or unparsable ID all end as an UnauthorizedException error.
 */
package de.braretix.ai.config.security

import de.braretix.ai.authorization.AuthorizationService
import de.braretix.ai.config.ToroConnector
import de.braretix.ai.exception.UnauthorizedException
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.TenantId
import de.braretix.jwtfilter.JwtAuthenticationToken
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import org.springframework.web.reactive.BindingContext
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

class AuthContextResolver(
    private val toroConnector: ToroConnector,
    private val authorizationService: AuthorizationService,
) : HandlerMethodArgumentResolver {
    /**
     * The comparison is on the exact class, so a parameter declared as a subtype or supertype of
     * AuthContext is not handled here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == AuthContext::class.java
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        bindingContext: BindingContext,
        exchange: ServerWebExchange,
    ): Mono<Any> {
        // switchIfEmpty covers requests with no security context at all, while the null branch
        // below covers a context that holds no authentication.
        return ReactiveSecurityContextHolder.getContext()
            .switchIfEmpty(Mono.error(UnauthorizedException("You must be logged in.")))
            .flatMap { ctx ->
                when (val authentication = ctx.authentication) {
                    null -> Mono.error<Any>(UnauthorizedException("You must be logged in."))
                    is JwtAuthenticationToken -> Mono.just(AuthContext(profileId(authentication), tenantId(authentication), toroConnector, authorizationService))
                    else -> {
                        // Only the class name is logged, and the caller gets a generic message
                        // without it.
                        LOG.warn("Unknown authentication: ${authentication.javaClass.name}")
                        Mono.error(UnauthorizedException("An error occurred authorizing your request."))
                    }
                }
            }
    }

    /**
     * Only IllegalStateException from the ProfileId constructor becomes UnauthorizedException; any
     * other exception propagates unchanged.
     */
    private fun profileId(authentication: JwtAuthenticationToken) =
        authentication.subject.let {
            try {
                ProfileId(it)
            } catch (_: IllegalStateException) {
                LOG.warn("We received an unparsable profile ID: '$it'")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }
        }

    private fun tenantId(authentication: JwtAuthenticationToken) =
        authentication.customJwtClaims["tenantId"].let {
            // A missing claim gets its own message, separate from the one for a claim that is
            // present but unparsable.
            if (it == null) throw UnauthorizedException("You must be logged in a valid tenant")

            try {
                // The claim value is converted with toString, so a numeric claim such as 42 is
                // parsed as "42".
                TenantId(it.toString())
            } catch (_: IllegalStateException) {
                LOG.warn("We received an unparsable tenant ID: '$it'")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }
        }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AuthContextResolver::class.java)
    }
}
