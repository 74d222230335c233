/*
 * Closed set of update stages; Downloading carries a progress value and Failed carries a message.
 */
package com.fensavan.tv

sealed interface UpdatePhase {

  data object NeedsPermission: UpdatePhase
  data class Downloading(val progress: Float): UpdatePhase
  data object Verifying: UpdatePhase
  data object Installing: UpdatePhase
  data object Ready: UpdatePhase
  data class Failed(val message: String): UpdatePhase

}
