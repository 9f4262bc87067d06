/*
 * Boots the shared integration context and checks what startup produced: the expected tables in
 * the public schema, the scheduled recommended-model refresh task, and exactly two running Kafka
 * listener containers.
 */
package de.braretix.ai

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.scheduling.config.ScheduledTaskHolder

class ApplicationStartTest : IntegrationTest() {
    @Autowired
    lateinit var kafkaListeners: KafkaListenerEndpointRegistry

    @Autowired
    lateinit var scheduledTasks: List<ScheduledTaskHolder>

    @Test
    fun `the service starts with its schema, scheduler and Kafka listeners`() {
        val tables = jdbc.queryForList(
            "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'", String::class.java,
        ).toSet()
        assertTrue(tables.containsAll(setOf("chat", "chat_message", "chat_message_source", "chat_evidence_memory_item", "llm_settings", "llm_settings_migration_state")), "$tables")
        // The task is found by its string form across every ScheduledTaskHolder bean, so renaming
        // the job class or method breaks this check.
        assertTrue(scheduledTasks.flatMap { it.scheduledTasks }.any { it.task.toString().contains("RecommendedModelRefreshJob.refresh") })
        // Comparing whole sets fails on an extra listener id as well as on a missing one.
        assertEquals(setOf("tenantsConsumer", "llmSettingsMigrationConsumer"), kafkaListeners.listenerContainerIds)
        assertTrue(kafkaListeners.listenerContainers.all { it.isRunning })
    }
}
