/*
 * Unit tests for the two Kafka deserializers, run without a Spring context. A record key must be a
 * bare UUID or a TENANT,<uuid> id. Another type prefix or an extra part throws
 * IllegalArgumentException. A null value deserializes to null. Unknown fields such as "extra" are
 * ignored, name is required, and llmSettings may be left out.
 */
package de.braretix.ai.kafka

import de.braretix.ai.kafka.consumer.KafkaTenantDeserializer
import de.braretix.ai.kafka.consumer.TenantIdDeserializer
import de.braretix.ai.model.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.json.JsonMapper
import java.util.UUID

class DeserializerRulesTest {
    private val uuid = UUID.randomUUID()

    @Test
    fun `tenant keys are a bare uuid or a TENANT id`() {
        val keys = TenantIdDeserializer()
        assertEquals(TenantId(uuid), keys.deserialize("t", uuid.toString().toByteArray()))
        assertEquals(TenantId(uuid), keys.deserialize("t", "TENANT,$uuid".toByteArray()))
        assertThrows<IllegalArgumentException> { keys.deserialize("t", "PROFILE,$uuid".toByteArray()) }
        assertThrows<IllegalArgumentException> { keys.deserialize("t", "TENANT,$uuid,x".toByteArray()) }
    }

    @Test
    fun `tenant values need id and name, and settings are optional`() {
        val values = KafkaTenantDeserializer(JsonMapper.builder().build())
        assertNull(values.deserialize("t", null))
        val tenant = values.deserialize("t", """{"id":"TENANT,$uuid","name":"A","extra":1,"llmSettings":{"url":"u","apiKey":"k","model":"m"}}""".toByteArray())!!
        assertEquals(TenantId(uuid) to "m", tenant.id to tenant.llmSettings?.model)
        assertNull(values.deserialize("t", """{"id":"TENANT,$uuid","name":"A"}""".toByteArray())!!.llmSettings)
        // assertThrows<Exception> accepts any exception type, so these two cases only fix that
        // parsing fails. They do not fix which exception is thrown.
        assertThrows<Exception> { values.deserialize("t", """{"id":"TENANT,$uuid"}""".toByteArray()) }
        // Once llmSettings is present, it needs apiKey and model as well as url.
        assertThrows<Exception> { values.deserialize("t", """{"id":"TENANT,$uuid","name":"A","llmSettings":{"url":"u"}}""".toByteArray()) }
    }
}
