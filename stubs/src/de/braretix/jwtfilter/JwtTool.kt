// Stand-in for the platform's sign-in, which is not rebuilt: a command line that prints a new RSA
// key pair for just.common.jwt.* and mints a token for a profile of a tenant.
//   keys                                         prints the two properties (save them to a file)
//   token <properties file> PROFILE,<n> TENANT,<uuid> [minutes]   prints a token
package de.braretix.jwtfilter

import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.io.File
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import java.util.Optional
import java.util.Properties

fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "keys" -> {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            println("just.common.jwt.privateKey=" + Base64.getEncoder().encodeToString(pair.private.encoded))
            println("just.common.jwt.publicKey=" + Base64.getEncoder().encodeToString(pair.public.encoded))
        }
        "token" -> {
            require(args.size >= 4) { "usage: token <properties file> PROFILE,<n> TENANT,<uuid> [minutes]" }
            val properties = Properties().apply { File(args[1]).reader().use { load(it) } }
            fun key(name: String) = { Optional.ofNullable(properties.getProperty(name)).map { Base64.getDecoder().decode(it) } }
            val keys = PublicKeyCache(key("just.common.jwt.privateKey"), key("just.common.jwt.publicKey"))
            val minutes = args.getOrNull(4)?.toLong() ?: 60L
            println(JwtGenerators.createEncryptedJwtGenerator(keys).generate(args[2], mapOf("tenantId" to args[3]), Duration.ofMinutes(minutes)))
        }
        else -> System.err.println("usage: keys | token <properties file> PROFILE,<n> TENANT,<uuid> [minutes]")
    }
}
