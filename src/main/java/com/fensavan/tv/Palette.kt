package com.fensavan.tv

import androidx.compose.ui.graphics.Color

// The app's colours. TV: dark canvas, raised panels, white text, a mint accent. Phone: light canvas,
// dark ink. Both spellings the screens use name the same value.
val Ink = Color(0xFF0E1116)
val Panel = Color(0xFF1B2129)
val Mint = Color(0xFF5FD3A5)
val Muted = Color(0xFFA7B0BC)
val PhoneInk = Color(0xFF1B1F24)
val PhoneMuted = Color(0xFF5E6670)
val PhoneCanvas = Color(0xFFF6F7F4)
val phoneSubtle = Color(0xFF8A929C)
@get:JvmName("inkAlias") val ink get() = Ink
@get:JvmName("panelAlias") val panel get() = Panel
@get:JvmName("mintAlias") val mint get() = Mint
@get:JvmName("mutedAlias") val muted get() = Muted
@get:JvmName("phoneInkAlias") val phoneInk get() = PhoneInk
@get:JvmName("phoneMutedAlias") val phoneMuted get() = PhoneMuted
@get:JvmName("phoneCanvasAlias") val phoneCanvas get() = PhoneCanvas
