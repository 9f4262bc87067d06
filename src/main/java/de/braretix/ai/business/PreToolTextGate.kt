package de.braretix.ai.business

/**
 * Holds back assistant text that is streamed before the first tool call of a turn. Once a tool
 * has been executed, the held text is discarded and further text is forwarded directly. If no
 * tool is executed, [release] forwards the held text at once.
 *
 * @property emit callback used to forward a piece of assistant text to the client.
 */
class PreToolTextGate(private val emit: (String) -> Unit) {
    private val held = StringBuilder()
    private var toolExecuted = false

    /**
     * emit runs while the lock is held, so a slow callback blocks the other methods.
     */
    @Synchronized
    fun accept(text: String) {
        if (toolExecuted) {
            emit(text)
        } else {
            held.append(text)
        }
    }

    @Synchronized
    fun onToolExecuted() {
        toolExecuted = true
        // Text held before the first tool call is dropped, never emitted.
        held.clear()
    }

    @Synchronized
    fun release() {
        if (!toolExecuted && held.isNotEmpty()) {
            emit(held.toString())
        }
        // Clearing here means a second release emits nothing.
        held.clear()
    }
}
