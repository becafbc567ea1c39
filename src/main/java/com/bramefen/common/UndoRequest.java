/*
 * Request body carrying one required, non-blank reason of at most 300 characters.
 */
package com.bramefen.common;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UndoRequest(@NotBlank @Size(max = 300) String reason) {
}
