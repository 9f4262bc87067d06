package de.braretix.ai

import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.context.TestPropertySource
import org.springframework.test.web.reactive.server.WebTestClient
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import java.util.Optional
import java.util.UUID

/**
 * The whole service on a random port, as the README starts it (profile "local"), against the
 * PostgreSQL test database and an embedded Kafka broker. All subclasses share one context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient(timeout = "PT60S")
@ActiveProfiles("local")
@EmbeddedKafka(partitions = 1, topics = ["just.tenants"], bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@TestPropertySource(properties = ["spring.datasource.url=jdbc:postgresql://localhost:5432/ai_test"])
abstract class IntegrationTest {
    @Autowired
    lateinit var client: WebTestClient

    @Autowired
    lateinit var jdbc: JdbcTemplate

    companion object {
        val TENANT: UUID = UUID.fromString("11111111-1111-1111-1111-111111111111")

        private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        private val keys = PublicKeyCache({ Optional.of(keyPair.private.encoded) }, { Optional.of(keyPair.public.encoded) })

        fun token(profile: Long = 1, tenant: UUID = TENANT): String =
            JwtGenerators.createEncryptedJwtGenerator(keys)
                .generate("PROFILE,$profile", mapOf("tenantId" to "TENANT,$tenant"), Duration.ofMinutes(10))

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("just.common.jwt.privateKey") { Base64.getEncoder().encodeToString(keyPair.private.encoded) }
            registry.add("just.common.jwt.publicKey") { Base64.getEncoder().encodeToString(keyPair.public.encoded) }
        }
    }
}
