/*
 * Rename request whose name must not be blank and may have at most 255 characters.
 */
package de.braretix.ai.controller.model

import jakarta.validation.constraints.NotBlank
import jakarta.validation.constraints.Size

data class RenameChatRequestDto(
    @field:NotBlank
    @field:Size(min = 1, max = 255)
    val name: String,
)
