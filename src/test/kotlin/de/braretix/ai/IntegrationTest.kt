/*
 * Base class for the Spring Boot integration tests. Its companion object starts a StandInServer
 * and creates an RSA key pair once per JVM, and a dynamic property source passes both keys and the
 * server port into the context. Subclasses get a web client, JDBC access and the settings service.
 * They mint tokens with token() and seed provider settings with saveSettings() before they call
 * the API.
 */
package de.braretix.ai

import de.braretix.ai.business.LlmSettingsService
import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.standin.StandInServer
import de.braretix.standin.StandInSettings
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
import java.io.File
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

    @Autowired
    lateinit var llmSettingsService: LlmSettingsService

    /** Saves LLM settings for the tenant through the service, probed against the stand-in. */
    fun saveSettings(providerId: String = "open-llm", model: String = "model-large", tenant: UUID = TENANT, useRecommendedModel: Boolean = false) =
        llmSettingsService.saveLlmSettings(TenantId(tenant), LlmSettings(providerId, null, "sk-local", model, useRecommendedModel = useRecommendedModel))

    companion object {
        // Default tenant for both token() and saveSettings().
        val TENANT: UUID = UUID.fromString("11111111-1111-1111-1111-111111111111")

        /** A tenant whose apps lack "ai". */
        val TENANT_WITHOUT_AI: UUID = UUID.fromString("22222222-2222-2222-2222-222222222222")

        // Loaded and started when the companion object is first initialised, which happens before
        // the Spring context reads STAND_IN_PORT; nothing in this class stops it.
        val standInSettings = StandInSettings.load(File("stubs/stand-in.properties"))
        val standIn = StandInServer(standInSettings).start()

        // A fresh 2048-bit pair for each JVM run; the same pair signs tokens in token() and is
        // handed to the application, so tokens verify only within this run.
        private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        private val keys = PublicKeyCache({ Optional.of(keyPair.private.encoded) }, { Optional.of(keyPair.public.encoded) })

        // Builds an encrypted token with subject PROFILE,<profile> and tenantId claim
        // TENANT,<tenant>, valid for ten minutes; for example, token(5) is a caller with profile 5
        // in the default tenant.
        fun token(profile: Long = 1, tenant: UUID = TENANT): String =
            JwtGenerators.createEncryptedJwtGenerator(keys)
                .generate("PROFILE,$profile", mapOf("tenantId" to "TENANT,$tenant"), Duration.ofMinutes(10))

        // Runs before the context starts; the suppliers give the application the Base64-encoded
        // key pair and the port of the running StandInServer.
        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("just.common.jwt.privateKey") { Base64.getEncoder().encodeToString(keyPair.private.encoded) }
            registry.add("just.common.jwt.publicKey") { Base64.getEncoder().encodeToString(keyPair.public.encoded) }
            registry.add("STAND_IN_PORT") { standIn.port }
        }
    }
}
