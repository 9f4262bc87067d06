package de.braretix.ai.business

/**
 * Supplies the reference number of the given [RefNumberProvider].
 */
internal class RefNumberFunction(private val receiver: RefNumberProvider) : () -> Int {
    /**
     * Calls getRefNumber on every call, so later changes on the receiver are seen.
     */
    override fun invoke(): Int = receiver.getRefNumber()
}
