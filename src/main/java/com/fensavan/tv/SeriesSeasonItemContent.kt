/*
 * Draws the season at a lazy-list index as a TV or phone chip, highlighted when it equals the
 * active season; clicking it makes that season active.
 */
package com.fensavan.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SeriesSeasonItemContent(
    private val items: List<SeriesSeason>,
    private val isTelevision: Boolean,
    private val activeSeasonState: MutableState<SeriesSeason?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        if (isTelevision) {
            // Keying remember on the state and season keeps one handler across recompositions
            // until either changes.
            CategoryChip(season.title, season == activeSeasonState.value, remember(activeSeasonState, season) { SeasonSelectAction(season, activeSeasonState) })
        } else {
            PhoneCategoryChip(season.title, season == activeSeasonState.value, remember(activeSeasonState, season) { SeasonSelectAction(season, activeSeasonState) })
        }
    }
}
