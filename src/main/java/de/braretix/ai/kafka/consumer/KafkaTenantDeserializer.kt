/*
 * Reads a record value's raw bytes as JSON into a KafkaTenant through the injected JsonMapper. A
 * null payload, such as a tombstone, yields null instead of an exception.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.kafka.model.KafkaTenant
import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.json.JsonMapper
import java.io.IOException

class KafkaTenantDeserializer(
    private val jsonMapper: JsonMapper
) : Deserializer<KafkaTenant> {
    override fun deserialize(topic: String?, data: ByteArray?): KafkaTenant? {
        return try {
            data?.let {
                jsonMapper.readValue(it, KafkaTenant::class.java)
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to KafkaTenant", e)
        }
    }
}
