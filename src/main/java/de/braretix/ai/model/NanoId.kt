/*
 * Wraps a fixed-length id string whose characters must all come from a 64-character alphabet. The
 * constructor checks the length first, then the characters, and randomNanoId builds an id from
 * random picks.
 */
package de.braretix.ai.model

import kotlin.random.Random

data class NanoId(
    val idString: String,
    val length: Int = DEFAULT_NANO_ID_LENGTH,
) {
    init {
        if (idString.length != length) {
            throw IllegalArgumentException("Invalid length (${idString.length}), nano ids should have a length of $length characters")
        }
        if (!idString.all { it in ALPHABET }) {
            throw IllegalArgumentException("There is at least one invalid character in string $idString")
        }
    }

    override fun toString(): String {
        return idString
    }

    companion object {
        private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz-"
        private const val DEFAULT_NANO_ID_LENGTH = 12

        fun randomNanoId(
            length: Int = DEFAULT_NANO_ID_LENGTH,
        ): NanoId {
            // Each of the length positions is drawn independently from ALPHABET, so the result
            // always passes both init checks.
            val nanoId = (1..length).map { ALPHABET.random(Random.Default) }.joinToString("")
            return NanoId(nanoId, length)
        }
    }
}
