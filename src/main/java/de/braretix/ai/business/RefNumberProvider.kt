/*
 * Hands out thread-safe, increasing reference numbers starting at 1.
 */
package de.braretix.ai.business

import java.util.concurrent.atomic.AtomicInteger

class RefNumberProvider {
    private val currentRefNumber = AtomicInteger(0)

    fun getRefNumber(): Int = currentRefNumber.incrementAndGet()
}
