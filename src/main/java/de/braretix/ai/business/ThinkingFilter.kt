/*
 * Strips a leading <thinking> or <think> block from a streamed reply, sending the block's text to
 * emitThinkingDelta and returning only the rest. filterThinkingTags must get the chunks in stream
 * order. It buffers them until at least MIN_BUFFER_SIZE characters have arrived, then checks for
 * an opening tag. Inside a block, handleThinkingStream emits text under one random block id and
 * holds back a possibly split closing tag. After the block closes, or when the reply starts
 * without a tag, all later text passes through unchanged; the state is plain mutable fields with
 * no locking.
 */
package de.braretix.ai.business

import java.util.UUID

class ThinkingFilter(
    val emitThinkingDelta: (String, String) -> Unit,
) {
    companion object {
        /**
         * Equals the length of "<thinking>", so the startsWith checks can see the whole longer
         * opening tag.
         */
        private const val MIN_BUFFER_SIZE = 10
    }

    val buffer = StringBuilder()
    private var thinkingProcessed = false
    private var inThinkingBlock = false
    private var thinkingBlockId: String? = null
    private var firstThinkingChunk = true
    /**
     * The end of the last thinking chunk when it may be the start of a closing tag split across
     * chunks.
     */
    private var pendingClosingTagStart = ""

    fun filterThinkingTags(text: String): String {
        if (inThinkingBlock) {
            return handleThinkingStream(text)
        }

        if (thinkingProcessed) {
            return text
        }

        buffer.append(text)

        // Until enough text arrives nothing is returned, and the chunks wait in buffer.
        if (buffer.length < MIN_BUFFER_SIZE) {
            return ""
        }

        val content = buffer.toString()
        return when {
            // Only a tag at the very start counts; leading whitespace sends the whole reply
            // through as plain text.
            content.startsWith("<thinking>") || content.startsWith("<think>") -> {
                inThinkingBlock = true
                thinkingBlockId = UUID.randomUUID().toString()
                firstThinkingChunk = true
                buffer.clear()
                handleThinkingStream(content)
            }
            else -> {
                thinkingProcessed = true
                content.also { buffer.clear() }
            }
        }
    }

    private fun handleThinkingStream(chunk: String): String {
        val closingThinking = "</thinking>"
        val closingThink = "</think>"
        val text = pendingClosingTagStart + chunk
        pendingClosingTagStart = ""

        val closeIndex = when {
            text.contains(closingThinking) -> text.indexOf(closingThinking)
            text.contains(closingThink) -> text.indexOf(closingThink)
            else -> -1
        }

        return if (closeIndex != -1) {
            val thinkingPart = text.substring(0, closeIndex)
            // Example: "abc</think>rest" gives closeIndex 3, closingTag "</think>" and
            // afterClosing "rest".
            val closingTag = if (text.substring(closeIndex).startsWith(closingThinking)) closingThinking else closingThink
            val afterClosing = text.substring(closeIndex + closingTag.length)

            // A block that opens and closes within one call still carries its opening tag here.
            val textToEmit = if (firstThinkingChunk) removeOpeningTag(thinkingPart) else thinkingPart
            if (textToEmit.isNotEmpty()) {
                emitThinkingDelta(thinkingBlockId ?: UUID.randomUUID().toString(), textToEmit)
            }

            inThinkingBlock = false
            thinkingProcessed = true
            firstThinkingChunk = false
            afterClosing
        } else {
            // "</think" is a prefix of "</thinking>", so one check covers both closing tags.
            val tagStart = text.lastIndexOf('<')
            // Example: a chunk ending in "done</thi" emits "done" and keeps "</thi". The next
            // chunk "nk>answer" then forms "</think>answer", which returns "answer". A lone
            // trailing "<" is held back the same way.
            if (tagStart >= 0 && closingThinking.startsWith(text.substring(tagStart))) {
                pendingClosingTagStart = text.substring(tagStart)
            }
            val thinkingText = text.dropLast(pendingClosingTagStart.length)
            val textToEmit = if (firstThinkingChunk) {
                firstThinkingChunk = false
                removeOpeningTag(thinkingText)
            } else {
                thinkingText
            }
            if (textToEmit.isNotEmpty()) {
                emitThinkingDelta(thinkingBlockId ?: UUID.randomUUID().toString(), textToEmit)
            }
            ""
        }
    }

    /**
     * The first chunk begins with one of the two tags, so at most one prefix is actually removed.
     */
    private fun removeOpeningTag(text: String): String =
        text.removePrefix("<thinking>").removePrefix("<think>")
}
