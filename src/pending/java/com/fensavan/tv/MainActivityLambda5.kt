package com.fensavan.tv

import androidx.compose.runtime.Composer

/** Composable content that hands its captured values and flags on to [composeVodDetails]. */
class MainActivityLambda5(
    val onBack: () -> Unit,
    val playback: ChannelPlayback?,
    val isFullscreen: Boolean,
    val cast: List<String>,
    val seasons: List<String>,
    val title: String,
    val episodes: List<String>,
    val isWatched: Boolean,
    val isDownloaded: Boolean,
    val selectedEpisodes: Set<String>,
    val related: List<String>,
    val synopsis: String,
    val rating: String,
    val onPlayClick: (String) -> Unit,
    val onSeasonClick: (String) -> Unit,
    val onEpisodeClick: (String) -> Unit,
    val genre: String,
    val year: String,
    val credits: Map<String, String>,
    val onCreditClick: (String) -> Unit,
    val trailerUrl: String,
    val onShare: (String) -> Unit,
    val onFavourite: (String) -> Unit,
    val onDownload: (String) -> Unit,
    val runtimeMillis: Long,
    val plan: AppPlan,
    val onUpgrade: () -> Unit,
    val showAds: Boolean,
    val isTrial: Boolean,
    val controller: VodDetailsController?,
    val onResume: () -> Unit,
    val canResume: Boolean,
    val onRestart: () -> Unit,
    val onSubtitles: (String) -> Unit,
    val onAudio: (String) -> Unit,
    val onReport: () -> Unit,
    val onClose: () -> Unit,
    val onRate: (String) -> Unit,
    val onReview: (String) -> Unit,
    val onNext: (String) -> Unit,
    val onPrevious: () -> Unit,
    val onMore: () -> Unit,
    val flags: Int,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
    val flags4: Int,
    val flags5: Int,
    val flags6: Int
) : Function2<Composer, Int, Unit> {
    // Forwards 42 captured values, the seven flag words, then composer and changed, all in
    // declaration order.
    override fun invoke(composer: Composer, changed: Int) {
        // Most callbacks here are (String) -> Unit, from onPlayClick to onNext, and cast, seasons,
        // episodes and related are all List<String>; any two of a kind can trade places and still
        // compile, so match composeVodDetails's parameters by position.
        composeVodDetails(onBack, playback, isFullscreen, cast, seasons, title, episodes, isWatched, isDownloaded, selectedEpisodes, related, synopsis, rating, onPlayClick, onSeasonClick, onEpisodeClick, genre, year, credits, onCreditClick, trailerUrl, onShare, onFavourite, onDownload, runtimeMillis, plan, onUpgrade, showAds, isTrial, controller, onResume, canResume, onRestart, onSubtitles, onAudio, onReport, onClose, onRate, onReview, onNext, onPrevious, onMore, flags, flags1, flags2, flags3, flags4, flags5, flags6, composer, changed)
    }
}
