// Stand-in for the platform's JWT library: the authentication a verified token stands for.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

class JwtAuthenticationToken(
    val subject: String,
    val customJwtClaims: Map<String, Any>,
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getCredentials(): Any? = null

    override fun getPrincipal(): Any = subject
}
