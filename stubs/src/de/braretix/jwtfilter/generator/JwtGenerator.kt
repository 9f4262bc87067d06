// Stand-in for the platform's JWT library: mints encrypted JWTs (RSA-OAEP-256, A256GCM) through
// nimbus-jose-jwt.
package de.braretix.jwtfilter.generator

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.time.Duration
import java.time.Instant
import java.util.Date

interface JwtGenerator {
    fun generate(subject: String, claims: Map<String, Any>, validity: Duration): String
}

object JwtGenerators {
    fun createEncryptedJwtGenerator(keys: PublicKeyCache): JwtGenerator =
        object : JwtGenerator {
            override fun generate(subject: String, claims: Map<String, Any>, validity: Duration): String {
                val now = Instant.now()
                val claimsSet = JWTClaimsSet.Builder()
                    .subject(subject)
                    .issueTime(Date.from(now))
                    .expirationTime(Date.from(now.plus(validity)))
                    .apply { claims.forEach { (name, value) -> claim(name, value) } }
                    .build()
                val jwt = EncryptedJWT(JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), claimsSet)
                jwt.encrypt(RSAEncrypter(keys.publicKey))
                return jwt.serialize()
            }
        }
}
