// Stand-in for the platform's JWT library: holds the RSA key pair that encrypts and decrypts
// tokens, read once from its suppliers (DER bytes: PKCS#8 private key, X.509 public key).
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

class PublicKeyCache(
    private val privateKeySupplier: () -> Optional<ByteArray>,
    private val publicKeySupplier: () -> Optional<ByteArray>,
) {
    val privateKey: RSAPrivateKey by lazy {
        KEY_FACTORY.generatePrivate(PKCS8EncodedKeySpec(required(privateKeySupplier(), "private"))) as RSAPrivateKey
    }

    val publicKey: RSAPublicKey by lazy {
        KEY_FACTORY.generatePublic(X509EncodedKeySpec(required(publicKeySupplier(), "public"))) as RSAPublicKey
    }

    private fun required(key: Optional<ByteArray>, name: String): ByteArray =
        key.orElseThrow { IllegalStateException("No $name JWT key configured") }

    companion object {
        private val KEY_FACTORY: KeyFactory = KeyFactory.getInstance("RSA")
    }
}
