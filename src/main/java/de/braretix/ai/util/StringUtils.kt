/*
 * Keeps up to six leading characters, padding shorter input with '*', then appends 34 '*', so the
 * result is always 40 characters long.
 */
package de.braretix.ai.util

private const val VISIBLE_CHARS = 6
private const val MASK_CHARS = 34

fun String.maskSecret(): String =
    take(VISIBLE_CHARS).padEnd(VISIBLE_CHARS, '*') + "*".repeat(MASK_CHARS)
