package com.fensavan.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * A movie's page: poster, facts and plot (the Xtream vod info through [vod]), genre tags, play
 * with resume, the favourite toggle and similar titles from [onCatalog].
 */
@Composable
internal fun MovieDetailsScreen(
    movie: Channel,
    vod: VodDetailsController,
    isTelevision: Boolean,
    favorite: Boolean,
    isFavorite: (Channel) -> Boolean,
    onFavorite: (Channel) -> Unit,
    onCatalog: suspend (Channel) -> List<Channel>,
    onSelectMovie: (Channel) -> Unit,
    onPlay: (Long) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    BackHandler(onBack = onBack)
    LaunchedEffect(movie) { vod.request(movie) }
    // Reading the version recomposes this screen when the fetched details arrive.
    vod.version
    val info = vod.info(movie)
    val similar by produceState(emptyList<Channel>(), movie) { value = runCatching { onCatalog(movie) }.getOrDefault(emptyList()) }
    // Read again once the screen is in place, after the player it replaces has saved its position.
    val resume by produceState(ResumeStore.load(context, movie), movie) { value = ResumeStore.load(context, movie) }
    val tags = info.genre?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct().orEmpty()
    val ink = if (isTelevision) Color.White else PhoneInk
    val subtle = if (isTelevision) Muted else PhoneMuted
    val chip: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
        if (isTelevision) CategoryChip(text, false, onClick) else PhoneCategoryChip(text, false, onClick)
    }

    DetailsPage(isTelevision) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                info.poster?.let { poster ->
                    AsyncImage(
                        model = imageRequest(context, poster, movie.stalkerPlayback?.let(StalkerPortalClient::imageHeaders).orEmpty()),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.width(if (isTelevision) 200.dp else 120.dp).clip(RoundedCornerShape(8.dp)),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DetailsTitle(movie.title, isTelevision)
                    val facts = listOfNotNull(info.year, info.duration, info.rating?.let { "\u2605 %.1f".format(it) }, movie.sourceName)
                    if (facts.isNotEmpty()) Text(facts.joinToString("  \u00b7  "), color = subtle, fontSize = 14.sp)
                    info.plot?.let { Text(it, color = ink, fontSize = 15.sp) }
                    info.director?.let { Text("Director: $it", color = subtle, fontSize = 13.sp) }
                    info.cast?.let { Text("Cast: $it", color = subtle, fontSize = 13.sp) }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (resume > 0L) {
                            chip("\u25b6 Resume ${formatPosition(resume)}") { onPlay(resume) }
                            chip("Play from start") { onPlay(0L) }
                        } else {
                            chip("\u25b6 Play") { onPlay(0L) }
                        }
                        chip(if (favorite) "\u2605 Favourite" else "\u2606 Add to favourites") { onFavorite(movie) }
                        chip("Back", onBack)
                    }
                }
            }
        }
        if (tags.isNotEmpty()) item {
            val content = MovieDetailsTextItemContent(tags)
            val keyAt = MovieDetailsKeyAt({ it }, tags)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(tags.size, { keyAt(it)!! }, MovieDetailsContentTypeAt(MovieDetailsDefaultContentType, tags)) { content(this, it) }
            }
        }
        if (similar.isNotEmpty()) item {
            Text("More like this", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            val content = SimilarRowItemContent(similar, isTelevision, isFavorite, onSelectMovie, onFavorite)
            val keyAt = SimilarRowKeyAt({ (it as Channel).key() }, similar)
            LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(similar.size, { keyAt(it)!! }, SimilarRowContentTypeAt(SimilarRowDefaultContentType, similar)) { content(this, it) }
            }
        }
    }
}

/** The scrolling page the details screens draw on: dark on TV, light on the phone. */
@Composable
internal fun DetailsPage(isTelevision: Boolean, content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize().background(if (isTelevision) Ink else PhoneCanvas),
    contentPadding = PaddingValues(if (isTelevision) 40.dp else 16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

@Composable
internal fun DetailsTitle(title: String, isTelevision: Boolean) =
    Text(title, color = if (isTelevision) Color.White else PhoneInk, fontSize = if (isTelevision) 30.sp else 22.sp, fontWeight = FontWeight.Bold)
