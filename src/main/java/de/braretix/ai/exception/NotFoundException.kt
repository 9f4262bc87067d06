/*
 * Unchecked exception that carries only a message, with no cause.
 */
package de.braretix.ai.exception

class NotFoundException(msg: String) : RuntimeException(msg)
