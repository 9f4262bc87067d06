// Stand-in for the platform's JWT library: reads the token from the just-token header and puts
// its authentication into the reactive security context. No token or a bad one leaves the request
// unauthenticated.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerifier
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilter
import org.springframework.web.server.WebFilterChain
import reactor.core.publisher.Mono

class ReactiveJwtAuthenticationProcessingFilter(private val verifier: JwtVerifier) : WebFilter {
    private var ignoreMatcher: ServerWebExchangeMatcher? = null

    fun applyIgnoreFilterMatcher(matcher: ServerWebExchangeMatcher) {
        ignoreMatcher = matcher
    }

    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> {
        val ignored = ignoreMatcher?.matches(exchange)?.map { it.isMatch } ?: Mono.just(false)
        return ignored.flatMap { ignore ->
            val token = exchange.request.headers.getFirst(TOKEN_HEADER)
            val authentication = if (ignore || token == null) {
                null
            } else {
                runCatching { verifier.verify(token) }
                    .onFailure { LOG.debug("Refused token: {}", it.message) }
                    .getOrNull()
            }
            if (authentication == null) {
                chain.filter(exchange)
            } else {
                chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder.withAuthentication(authentication))
            }
        }
    }

    companion object {
        const val TOKEN_HEADER = "just-token"
        private val LOG = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter::class.java)
    }
}
