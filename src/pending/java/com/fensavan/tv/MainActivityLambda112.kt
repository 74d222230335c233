package com.fensavan.tv

import androidx.compose.runtime.Composer

/** Composable content that hands its captured values and flags on to [composeRemoteControl]. */
class MainActivityLambda112(
    val isConnected: Boolean,
    val session: RemoteSession?,
    val sessionId: String?,
    val onRetry: Function0<Unit>,
    val onSend: Function2<String, String, Unit>,
    val onKey: Function4<Int, Boolean, Long, Boolean, Unit>,
    val onLongKey: Function4<Int, Boolean, Long, Boolean, Unit>,
    val onBack: Function3<Boolean, Long, Boolean, Unit>,
    val onPlay: Function5<PlaybackAction, Int, Boolean, Long, Boolean, Unit>,
    val onInfo: Function1<Long, Unit>,
    val onSettings: Function1<Long, Unit>,
    val onClose: Function0<Unit>,
    val flags: Int,
    val flags1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * All captured values are read-only, so a different session or connection state needs a new
     * instance.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // onKey and onLongKey share a signature, as do onInfo and onSettings; keep this order
        // matched to composeRemoteControl's parameters.
        composeRemoteControl(isConnected, session, sessionId, onRetry, onSend, onKey, onLongKey, onBack, onPlay, onInfo, onSettings, onClose, flags, flags1, composer, changed)
    }
}
