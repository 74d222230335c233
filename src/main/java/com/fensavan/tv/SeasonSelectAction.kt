/*
 * Marks one season as active by writing it into the shared state that episode playback reads.
 */
package com.fensavan.tv

import androidx.compose.runtime.MutableState

internal class SeasonSelectAction(
    private val season: SeriesSeason,
    private val activeSeasonState: MutableState<SeriesSeason?>
) : () -> Unit {
    override fun invoke() { activeSeasonState.value = season }
}
