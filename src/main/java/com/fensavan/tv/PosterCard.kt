/*
 * Draws a 2:3 poster card with a favourite star and a title under it. The focus state drives the
 * border and the title weight. One letter tile is shared as the fallback for a missing poster and
 * for Coil's loading and error states. Favourite toggling depends on the platform: a long press on
 * TV, and a tap on the star on the phone.
 */
package com.fensavan.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import java.util.Locale

/**
 * A movie or series poster with its title below. A missing or failing poster shows the title's
 * first letter. On TV the card is focusable, a long press toggles the favourite and [onFocus] runs
 * when it takes focus; on the phone the star toggles the favourite.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(
    channel: Channel,
    isTelevision: Boolean,
    isFavorite: Boolean,
    onOpen: () -> Unit,
    onFavoriteToggle: () -> Unit,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {},
) {
    // Set only through onFocusChanged, which on TV also runs onFocus each time the card gains
    // focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val accent = if (isTelevision) mint else Color(0xFF3E6D25)
    // A single lambda reused as the content for a blank poster address, for loading and for a
    // failed load.
    val letter: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().background(if (isTelevision) panel else Color(0xFFE7EDE3)), contentAlignment = Alignment.Center) {
            Text(channel.title.take(1).uppercase(Locale.ROOT), color = accent, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
    }
    Column(
        modifier
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .combinedClickable(onClick = onOpen, onLongClick = if (isTelevision) onFavoriteToggle else null),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .border(if (focused) 2.dp else 0.dp, if (focused) accent else Color.Transparent, shape)
                .clip(shape),
        ) {
            val poster = channel.logoUrl
            // A null or blank address skips the image request and draws the letter at once.
            if (poster.isNullOrBlank()) letter() else SubcomposeAsyncImage(
                model = poster,
                contentDescription = channel.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = { LoadingLetterSlot(it, letter) },
                error = { ErrorLetterSlot(it, letter) },
            )
            Text(
                if (isFavorite) "★" else "☆",
                color = accent,
                fontSize = 18.sp,
                modifier = Modifier.align(Alignment.TopEnd)
                    .then(if (isTelevision) Modifier else Modifier.clickable(onClick = onFavoriteToggle))
                    .padding(6.dp),
            )
        }
        Text(
            channel.title,
            color = if (isTelevision) Color.White else phoneInk,
            fontSize = if (isTelevision) 14.sp else 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
