/*
 * Unchecked exception that carries only a message, with no cause.
 */
package de.braretix.ai.exception

class UnauthorizedException(msg: String) : RuntimeException(msg)
