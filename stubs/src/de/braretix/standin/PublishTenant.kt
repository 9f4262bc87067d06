// Stands in for the platform's tenant service on a local run: publishes one tenant record to the
// topic just.tenants. Arguments: <key> [<JSON value>]; without a value it sends a record without
// one. The broker is localhost:9092 unless KAFKA_BOOTSTRAP_SERVERS names another.
package de.braretix.standin

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <key> [<JSON value>]" }
    val config = mapOf<String, Any>(
        ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to (System.getenv("KAFKA_BOOTSTRAP_SERVERS") ?: "localhost:9092"),
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
    )
    KafkaProducer<String, String>(config).use { producer ->
        val metadata = producer.send(ProducerRecord("just.tenants", args[0], args.getOrNull(1))).get()
        println("Published to ${metadata.topic()} partition ${metadata.partition()} offset ${metadata.offset()}")
    }
}
