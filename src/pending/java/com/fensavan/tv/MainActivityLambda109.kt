package com.fensavan.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable content that hands its captured values and flags on to [composeSection]. */
class MainActivityLambda109(
    val items: List<PlaylistItem>,
    val selectedKeys: Set<String>,
    val isEnabled: Boolean,
    val onSelect: Function1<PlaylistItem, Unit>,
    val onDismiss: Function0<Unit>,
    val showDialog: Boolean,
    val onConfirm: Function0<Unit>,
    val onQueryChange: Function1<String, Unit>,
    val labels: Map<String, String>,
    val onTap: Function1<PlaylistItem, Unit>,
    val modifier: Modifier,
    val flags: Int,
    val flags1: Int,
    val flags2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed goes through untouched, along with flags, flags1 and flags2; this class never reads
     * them.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // onDismiss and onConfirm share a type, as do onSelect and onTap, so swapping either pair
        // compiles without error.
        composeSection(items, selectedKeys, isEnabled, onSelect, onDismiss, showDialog, onConfirm, onQueryChange, labels, onTap, modifier, flags, flags1, flags2, composer, changed)
    }
}
