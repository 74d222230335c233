package com.fensavan.tv

import java.text.DateFormat
import java.util.Date

/** Renders a broadcast time for the user, in the guide's time zone. */
fun formatClock(time: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).apply { timeZone = GuideTime.zone }.format(Date(time))
