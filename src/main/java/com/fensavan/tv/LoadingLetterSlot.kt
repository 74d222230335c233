/*
 * Fills the loading slot of a subcomposed async image by rendering the supplied letter content.
 */
package com.fensavan.tv

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

@Composable
internal fun SubcomposeAsyncImageScope.LoadingLetterSlot(
  state: AsyncImagePainter.State.Loading,
  letter: @Composable (() -> Unit),
) {
  letter()
}
