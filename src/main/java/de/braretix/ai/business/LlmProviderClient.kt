package de.braretix.ai.business

/**
 * Caps the cause walk, counting the exception itself, against cyclic chains.
 */
private const val MAX_CAUSE_DEPTH = 20

/** Finds the first cause with the requested type, or null. */
private inline fun <reified T : Throwable> Throwable.findCause(): T? =
    generateSequence(this) { it.cause }
        .take(MAX_CAUSE_DEPTH)
        .filterIsInstance<T>()
        .firstOrNull()
