/*
 * Stores one trimmed question shared across threads. Blank input becomes null, update always
 * replaces the value, setIfAbsent fills only an empty slot, and getOrDefault falls back to the
 * given default.
 */
package de.braretix.ai.business

import java.util.concurrent.atomic.AtomicReference

class StandaloneQuestionContext {
    private val questionRef = AtomicReference<String?>(null)

    fun update(candidate: String?) {
        questionRef.set(candidate?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun setIfAbsent(candidate: String?) {
        questionRef.compareAndSet(null, candidate?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun getOrDefault(defaultQuestion: String): String =
        questionRef.get() ?: defaultQuestion
}
