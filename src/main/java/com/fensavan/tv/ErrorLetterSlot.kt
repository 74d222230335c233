/*
 * Fills the error slot of a subcomposed async image by rendering the supplied letter content.
 */
package com.fensavan.tv

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

@Composable
internal fun SubcomposeAsyncImageScope.ErrorLetterSlot(
  state: AsyncImagePainter.State.Error,
  letter: @Composable (() -> Unit),
) {
  letter()
}
