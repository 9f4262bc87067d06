/*
 * Starts a separate context with just.kafka.enabled=false against the same test database. It
 * checks that the no-op tenant settings provider is wired in and that no Kafka listener containers
 * are registered.
 */
package de.braretix.ai

import de.braretix.ai.kafka.consumer.NoOpTenantSettingsProvider
import de.braretix.ai.kafka.consumer.TenantSettingsProvider
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.test.context.ActiveProfiles

@SpringBootTest(properties = ["just.kafka.enabled=false", "spring.datasource.url=jdbc:postgresql://localhost:5432/ai_test"])
@ActiveProfiles("local")
class KafkaDisabledStartTest {
    @Autowired
    lateinit var tenantSettingsProvider: TenantSettingsProvider

    @Autowired
    lateinit var listeners: KafkaListenerEndpointRegistry

    @Test
    fun `without Kafka the service starts with the no-op tenant settings`() {
        assertInstanceOf(NoOpTenantSettingsProvider::class.java, tenantSettingsProvider)
        assertTrue(listeners.listenerContainerIds.isEmpty())
    }
}
