/*
 * Registers custom JSON handling for the domain ID types with Spring's Jackson mapper and makes
 * the mapper ignore unknown properties. A customizer bean adds one module that holds a serializer
 * and a deserializer for each ID type. Each serializer writes a JSON string, and each deserializer
 * rebuilds the ID from the parser's current token. Only ProfileId also accepts a JSON integer.
 */
package de.braretix.ai.config

import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessageId
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.RefId
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.core.JsonToken
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule
import java.util.UUID

@Configuration
class JacksonConfig {
    /**
     * Custom Jackson customizer for domain-specific serializers/deserializers.
     * 
     * Ensures ProfileId, ChatId, ChatMessageId, and RefId are serialized as strings
     * and deserialized back from them (ProfileId also from numbers).
     */
    @Bean
    fun jacksonCustomizer(): JsonMapperBuilderCustomizer {
        // Spring applies this customizer to the mapper builder it configures. With
        // FAIL_ON_UNKNOWN_PROPERTIES off, extra JSON fields are skipped instead of failing the
        // read.
        return JsonMapperBuilderCustomizer { builder ->
            builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            
            // Serializers and deserializers are registered per class, so each type round-trips
            // through the same string form.
            val module = SimpleModule().apply {
                // ProfileId: serialized as string, deserialized from string or number
                addSerializer(ProfileId::class.java, ProfileIdSerializer())
                addDeserializer(ProfileId::class.java, ProfileIdDeserializer())
                
                // ChatId: serialized as UUID string
                addSerializer(ChatId::class.java, ChatIdSerializer())
                addDeserializer(ChatId::class.java, ChatIdDeserializer())
                
                // ChatMessageId: serialized as UUID string
                addSerializer(ChatMessageId::class.java, ChatMessageIdSerializer())
                addDeserializer(ChatMessageId::class.java, ChatMessageIdDeserializer())
                
                // RefId: serialized as string
                addSerializer(RefId::class.java, RefIdSerializer())
                addDeserializer(RefId::class.java, RefIdDeserializer())
            }
            
            builder.addModule(module)
        }
    }
    
    // ProfileId serializer/deserializer
    class ProfileIdSerializer : ValueSerializer<ProfileId>() {
        override fun serialize(value: ProfileId, gen: JsonGenerator, ctxt: SerializationContext) {
            // Writes ProfileId.toString, so the JSON form depends on that method, and reading it
            // back goes through the string branch of the deserializer.
            gen.writeString(value.toString())
        }
    }
    
    class ProfileIdDeserializer : ValueDeserializer<ProfileId>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
            // Chooses by token type: "42" calls the String constructor, 42 calls the Long
            // constructor, and a boolean, float, array or object throws IllegalArgumentException.
            return when (p.currentToken()) {
                JsonToken.VALUE_STRING -> ProfileId(p.string)
                JsonToken.VALUE_NUMBER_INT -> ProfileId(p.longValue)
                else -> throw IllegalArgumentException("Invalid profile ID")
            }
        }
    }
    
    // ChatId serializer/deserializer
    class ChatIdSerializer : ValueSerializer<ChatId>() {
        override fun serialize(value: ChatId, gen: JsonGenerator, ctxt: SerializationContext) {
            // Writes the wrapped UUID in its canonical text form, which UUID.fromString in the
            // deserializer parses back.
            gen.writeString(value.id.toString())
        }
    }
    
    class ChatIdDeserializer : ValueDeserializer<ChatId>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatId {
            // UUID.fromString throws IllegalArgumentException on text that is not a valid UUID, so
            // malformed chat IDs fail here.
            return ChatId(UUID.fromString(p.string))
        }
    }
    
    // ChatMessageId serializer/deserializer
    class ChatMessageIdSerializer : ValueSerializer<ChatMessageId>() {
        override fun serialize(value: ChatMessageId, gen: JsonGenerator, ctxt: SerializationContext) {
            gen.writeString(value.id.toString())
        }
    }
    
    class ChatMessageIdDeserializer : ValueDeserializer<ChatMessageId>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageId {
            // Parses and fails the same way as for ChatId.
            return ChatMessageId(UUID.fromString(p.string))
        }
    }
    
    // RefId serializer/deserializer
    class RefIdSerializer : ValueSerializer<RefId>() {
        override fun serialize(value: RefId, gen: JsonGenerator, ctxt: SerializationContext) {
            // Writes the raw value field unchanged, and the deserializer wraps the text it reads
            // back into a RefId without checks.
            gen.writeString(value.value)
        }
    }
    
    class RefIdDeserializer : ValueDeserializer<RefId>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RefId {
            return RefId(p.string)
        }
    }
}
