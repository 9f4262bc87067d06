// Stand-in for the platform's JWT library: decrypts a token with the private key and refuses a
// token that does not decrypt, has no subject or has expired.
package de.braretix.jwtfilter.verifier

import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jwt.EncryptedJWT
import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.util.Date

interface JwtVerifier {
    /** Throws when the token is not valid. */
    fun verify(token: String): JwtAuthenticationToken
}

object JwtVerifiers {
    private val REGISTERED_CLAIMS = setOf("sub", "iat", "exp", "nbf", "iss", "aud", "jti")

    fun createEncryptedTokenVerifier(keys: PublicKeyCache): JwtVerifier =
        object : JwtVerifier {
            override fun verify(token: String): JwtAuthenticationToken {
                val jwt = EncryptedJWT.parse(token)
                jwt.decrypt(RSADecrypter(keys.privateKey))
                val claims = jwt.jwtClaimsSet
                val expiry = checkNotNull(claims.expirationTime) { "Token has no expiry" }
                check(expiry.after(Date())) { "Token expired" }
                val subject = checkNotNull(claims.subject) { "Token has no subject" }
                return JwtAuthenticationToken(subject, claims.claims.filterKeys { it !in REGISTERED_CLAIMS })
            }
        }
}
