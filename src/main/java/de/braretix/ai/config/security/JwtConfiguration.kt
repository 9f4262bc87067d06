/*
 * Builds one PublicKeyCache from a base64-encoded key pair held in Spring environment properties,
 * and exposes an encrypted-JWT generator and verifier that share it. Both beans are @Primary, so
 * they are injected when other beans of the same types exist.
 */
package de.braretix.ai.config.security

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment
import java.util.Base64
import java.util.Optional

@Configuration
class JwtConfiguration(environment: Environment) {
    /**
     * The private key supplier comes first and the public key supplier second. Each property is
     * read only when the cache invokes its lambda, and a missing property yields an empty Optional
     * rather than an error.
     */
    private val publicKeyCache: PublicKeyCache = PublicKeyCache(
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY)).map { base64Decode(it) } },
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY)).map { base64Decode(it) } },
    )

    @Primary
    @Bean
    internal fun jwtGenerator(): JwtGenerator = JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)

    @Primary
    @Bean
    internal fun jwtVerifier(): JwtVerifier = JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)

    companion object {
        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY: String = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY: String = "just.common.jwt.privateKey"

        // Uses the basic decoder, so a value containing line breaks or URL-safe characters throws
        // IllegalArgumentException.
        private fun base64Decode(base64Key: String): ByteArray = Base64.getDecoder().decode(base64Key)
    }
}
