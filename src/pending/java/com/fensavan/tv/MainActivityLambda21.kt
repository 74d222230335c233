package com.fensavan.tv

import androidx.compose.runtime.Composer

/** Composable content that hands its captured values and flags on to [composeAppPage]. */
class MainActivityLambda21(
    val onBack: () -> Unit,
    val channels: List<EpgChannel>,
    val programmes: List<EpgChannel>,
    val title: String,
    val genres: List<String>,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val favouriteIds: Set<String>,
    val recents: List<Programme>,
    val query: String,
    val categoryName: String,
    val onChannelClick: (EpgChannel) -> Unit,
    val onProgrammeClick: (Channel) -> Unit,
    val onGenreClick: (Programme) -> Unit,
    val subtitle: String,
    val footer: String,
    val extras: Map<String, String>,
    val onExtraClick: (String) -> Unit,
    val errorMessage: String,
    val onRetry: (String) -> Unit,
    val onSearch: (String) -> Unit,
    val timeoutMillis: Long,
    val plan: AppPlan,
    val onUpgrade: () -> Unit,
    val showPrices: Boolean,
    val showAds: Boolean,
    val onLogin: (String, String) -> Unit,
    val onLogout: () -> Unit,
    val isSignedIn: Boolean,
    val onSettings: () -> Unit,
    val onSortChange: (FavouriteSort) -> Unit,
    val onFilterChange: (Channel) -> Unit,
    val onRefresh: () -> Unit,
    val onHelp: () -> Unit,
    val onTabSelected: (ImdbTab) -> Unit,
    val onPageChanged: (String) -> Unit,
    val onNotice: (String) -> Unit,
    val onAbout: () -> Unit,
    val flags: Int,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards 38 captured values and four flag words in declaration order, then composer and
     * changed last.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Many neighbours share a type: channels and programmes are both List<EpgChannel>, title,
        // query, categoryName, subtitle, footer and errorMessage are Strings, and onBack,
        // onUpgrade, onLogout, onSettings, onRefresh, onHelp and onAbout are () -> Unit, so a
        // misplaced argument still compiles.
        composeAppPage(onBack, channels, programmes, title, genres, isLoading, isRefreshing, favouriteIds, recents, query, categoryName, onChannelClick, onProgrammeClick, onGenreClick, subtitle, footer, extras, onExtraClick, errorMessage, onRetry, onSearch, timeoutMillis, plan, onUpgrade, showPrices, showAds, onLogin, onLogout, isSignedIn, onSettings, onSortChange, onFilterChange, onRefresh, onHelp, onTabSelected, onPageChanged, onNotice, onAbout, flags, flags1, flags2, flags3, composer, changed)
    }
}
