package com.fensavan.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * D-pad "long press" for any focusable element.
 *
 * Android TV has no pointer to hold down, so a long press is synthesized from key repeats: once the
 * OK/Enter key repeats while held, [onLongPress] fires once and the matching key-up is consumed.
 * A short press is left to the element's normal click handling.
 */
private fun remoteLongPressHandler(
    onLongPress: () -> Unit,
    pressed: MutableState<Boolean>,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.key != Key.Enter && event.key != Key.DirectionCenter) return@handler false
    when (event.type) {
        KeyEventType.KeyDown -> {
            // The first KeyDown passes through, so a short press still reaches the normal click
            // handling.
            if (event.nativeKeyEvent.repeatCount == 0) return@handler false
            // Fires once per hold; later repeats are consumed without firing again.
            if (!pressed.value) {
                pressed.value = true
                onLongPress()
            }
            true
        }
        // The key-up is consumed only after a long press, so the element does not also click.
        KeyEventType.KeyUp -> {
            val wasPressed = pressed.value
            pressed.value = false
            wasPressed
        }
        else -> false
    }
}

fun Modifier.remoteLongPress(onLongPress: () -> Unit): Modifier = composed {
    // pressed survives recomposition and is shared when the handler is rebuilt.
    val pressed = remember { mutableStateOf(false) }
    val handler = remember(onLongPress) { remoteLongPressHandler(onLongPress, pressed) }
    // Preview runs before the element's own key handling, so consumed events never reach its
    // click.
    onPreviewKeyEvent(handler)
}
