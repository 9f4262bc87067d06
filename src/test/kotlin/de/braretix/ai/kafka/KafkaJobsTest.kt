/*
 * Tests the settings migration listener and the tenant settings consumer through the embedded
 * broker. The test publishes raw string records to just.tenants and waits for their effects. Keys
 * are sent as written, so the key rules of the deserializers are exercised end to end. The
 * eventually helper retries assertions until a deadline, because the listeners consume on their
 * own threads.
 */
package de.braretix.ai.kafka

import de.braretix.ai.IntegrationTest
import de.braretix.ai.business.LlmSettingsMigrationService
import de.braretix.ai.kafka.consumer.KafkaTenantSettingsProvider
import de.braretix.ai.kafka.consumer.LlmSettingsChangedEvent
import de.braretix.ai.model.LlmProvider
import de.braretix.ai.model.TenantId
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.test.util.ReflectionTestUtils
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class KafkaJobsTest : IntegrationTest() {
    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    @Autowired
    lateinit var listeners: KafkaListenerEndpointRegistry

    @Autowired
    lateinit var migration: LlmSettingsMigrationService

    @Autowired
    lateinit var tenantSettings: KafkaTenantSettingsProvider

    @Autowired
    lateinit var context: ConfigurableApplicationContext

    /**
     * Built lazily because property initializers run at construction, before Spring injects the
     * lateinit broker. Reading broker there would throw.
     */
    private val template by lazy {
        KafkaTemplate(DefaultKafkaProducerFactory<String, String>(mapOf<String, Any>(
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to broker.brokersAsString,
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
        )))
    }

    /**
     * get() blocks until the broker acknowledges, so the records are on the topic, in this order,
     * before the test goes on. A null value is sent as a tombstone.
     */
    private fun publish(key: String, value: String?) = template.send("just.tenants", key, value).get()

    private fun tenantRecord(tenant: UUID, url: String?) =
        """{"id": "TENANT,$tenant", "name": "Sample", "llmSettings": ${url?.let { """{"url": "$it", "apiKey": "sk-local", "model": "model-small"}""" } ?: "null"}}"""

    /**
     * Retries only on AssertionError, every 200 ms. With the default of 20 seconds, that is about
     * 100 attempts, and then the last failure is rethrown. Any other exception ends the wait at
     * once.
     */
    private fun eventually(seconds: Long = 20, check: () -> Unit) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    private fun stored(tenant: UUID) = llmSettingsService.getLlmSettings(TenantId(tenant))

    @Test
    fun `legacy settings are migrated until the listener has gone idle`() {
        // The container is stopped and the migration state is cleared, in the table and in the
        // completed field, so the migration runs again even if the shared context already finished
        // it. All four records are then waiting when the container starts.
        val container = listeners.getListenerContainer(LlmSettingsMigrationService.LISTENER_ID)!!
        container.stop()
        jdbc.update("DELETE FROM llm_settings_migration_state")
        ReflectionTestUtils.setField(migration, "completed", false)
        val (known, custom, removed, late) = List(4) { UUID.randomUUID() }
        saveSettings(tenant = removed)
        // This key is neither a UUID nor a TENANT id. The later checks expect the migration to go
        // on past it.
        publish("not-a-tenant", tenantRecord(known, null))
        publish("TENANT,$known", tenantRecord(known, "http://localhost:${standIn.port}/openai/v1"))
        // A bare-UUID key, and a url that the test expects to be stored as CUSTOM with the url
        // kept.
        publish(custom.toString(), tenantRecord(custom, "http://localhost:${standIn.port}/legacy/v1"))
        // A tombstone for a tenant that has saved settings. The migration must delete them.
        publish("TENANT,$removed", null)
        container.start()
        eventually {
            assertEquals("open-llm", stored(known)?.providerId)
            assertEquals(LlmProvider.CUSTOM_PROVIDER_ID to "http://localhost:${standIn.port}/legacy/v1", stored(custom)?.let { it.providerId to it.url })
            assertNull(stored(removed))
        }
        // Waits for exactly one COMPLETED state row, which the migration writes once its listener
        // has gone idle.
        eventually(30) { assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM llm_settings_migration_state WHERE status = 'COMPLETED'", Int::class.java)) }
        publish("TENANT,$late", tenantRecord(late, "http://localhost:${standIn.port}/openai/v1"))
        // A fixed wait, since eventually cannot prove that something did not happen. The record
        // for late has 3 seconds to be consumed and must still not be migrated.
        Thread.sleep(3000)
        assertNull(stored(late))
    }

    @Test
    fun `the tenant consumer keeps the latest settings and announces each change`() {
        // A thread-safe list, because the events are added on the consumer thread while the test
        // thread reads them.
        val events = CopyOnWriteArrayList<LlmSettingsChangedEvent>()
        context.addApplicationListener(ApplicationListener<LlmSettingsChangedEvent> { events += it })
        val tenant = UUID.randomUUID()
        // The broken record comes first. The consumer must skip it and still apply the next record
        // for the same tenant.
        publish("TENANT,$tenant", "{broken")
        publish("TENANT,$tenant", tenantRecord(tenant, "http://localhost:1/v1"))
        eventually { assertEquals("http://localhost:1/v1", tenantSettings.getLlmSettings(TenantId(tenant))?.url) }
        assertEquals(LlmProvider.CUSTOM_PROVIDER_ID, tenantSettings.getLlmSettings(TenantId(tenant))?.providerId)
        publish(tenant.toString(), tenantRecord(tenant, null))
        // Filtering by tenant ignores events from other tests. The broken record must not add an
        // event, so exactly two events are expected: the change (false), then the removal (true).
        eventually { assertEquals(listOf(false, true), events.filter { it.tenantId == TenantId(tenant) }.map { it.settingsRemoved }) }
        assertNull(tenantSettings.getLlmSettings(TenantId(tenant)))
    }
}
