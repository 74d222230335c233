/*
 * Turns the server's plan JSON into an AppPlan, downgrades an expired trial to its free sections,
 * and drives the plan chip and the upgrade screen from it. fromJson fills missing fields with
 * defaults, effective() then rechecks the tier and playable sections against the clock, and
 * canPlay tests a section name through sectionKey. PlanChip and GetPremiumScreen only read the
 * plan they are handed. The screen builds contact URIs from plan.upgrade and either renders them
 * as QR codes on wide screens or launches them with an Intent on phones.
 */
package com.fensavan.tv

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * tier is only ever compared with "trial" and "free"; any other value, including the
 * "unrestricted" default, gets no chip, no situation line and no downgrade.
 */
data class AppPlan(
    val tier: String,
    val trialEndsAt: String?,
    val daysLeft: Int?,
    val playableSections: Set<String>,
    val freeSections: Set<String>?,
    val maxDevices: Int,
    val maxPlaylists: Int,
    val upgrade: UpgradeContact,
) {
    /** Plan in effect at [now]: a trial whose trialEndsAt has passed is treated
     *  as free, playing the free sections when they are known. */
    fun effective(now: Long = System.currentTimeMillis()): AppPlan {
        // A null or unparseable trialEndsAt returns the plan unchanged, even for a trial, so such
        // a trial never turns free here.
        val endsAt = trialEndsAt?.let(::parseIso) ?: return this
        // The end instant itself already counts as expired; a tier other than trial is returned
        // unchanged whatever its end date.
        if (tier == "trial" && now >= endsAt) {
            // Without known freeSections, the expired plan keeps the trial's sections while
            // reporting the free tier and zero days left.
            return copy(
                tier = "free",
                daysLeft = 0,
                playableSections = if (freeSections != null) freeSections else playableSections,
            )
        }
        return this
    }

    /**
     * Unknown section names map to "live", so they are playable exactly when live is.
     */
    fun canPlay(section: String): Boolean = sectionKey(section) in playableSections

    companion object {
        /**
         * Missing fields fall back instead of failing: no tier gives "unrestricted", no
         * playableSections gives every key in ALL_SECTION_KEYS, and both limits default to 1.
         */
        fun fromJson(json: JSONObject): AppPlan {
            // An absent upgrade object becomes an empty one, so each contact field reads as an
            // empty string.
            val upgrade = json.optJSONObject("upgrade") ?: JSONObject()
            val terms = json.optJSONObject("terms")
            // optString returns the text "null" for an explicit JSON null, which is why that
            // string is also mapped to null; isNull covers both an absent and a null daysLeft.
            return AppPlan(
                tier = json.optString("tier", "unrestricted"),
                trialEndsAt = json.optString("trialEndsAt").ifBlank { null }.takeIf { it != "null" },
                daysLeft = if (json.isNull("daysLeft")) null else json.optInt("daysLeft"),
                playableSections = json.optJSONArray("playableSections")?.strings()
                    ?: ALL_SECTION_KEYS,
                freeSections = terms?.optJSONArray("freeSections")?.strings(),
                maxDevices = json.optInt("maxDevices", 1),
                maxPlaylists = json.optInt("maxPlaylists", 1),
                upgrade = UpgradeContact(
                    email = upgrade.optString("email"),
                    phone = upgrade.optString("phone"),
                    whatsapp = upgrade.optString("whatsapp"),
                    message = upgrade.optString("message"),
                ),
            )
        }

        /**
         * Each element goes through optString, so numbers become their text form, and duplicates
         * collapse in the set.
         */
        private fun JSONArray.strings() = (0 until length()).map(::optString).toSet()

        /**
         * Only the first 19 characters, up to the seconds, are parsed and read as UTC, so
         * fractional seconds or a zone suffix are ignored. A fresh formatter per call avoids
         * sharing a SimpleDateFormat, which is not thread-safe. Any parse failure, including the
         * null check, yields null.
         */
        private fun parseIso(value: String): Long? = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(value.take(19))!!.time
        }.getOrNull()
    }
}

// Plan chip and GetPremium screen. The app shows whatever plan it is given;
// there is no local expiry logic here.

/** Maps a section name to its entitlement key ("live" when unknown). */
fun sectionKey(section: String): String = when (section) {
    "Movies" -> "movies"
    "Series" -> "series"
    "Media" -> "media"
    else -> "live"
}

/**
 * Used when the server sends no playableSections, so every section plays.
 */
internal val ALL_SECTION_KEYS = setOf("live", "movies", "series", "media")

/** "Trial · N days left" / "Free plan · Upgrade" or null when nothing to show. */
fun planChipText(plan: AppPlan?): String? = when (plan?.tier) {
    "trial" -> {
        // A missing daysLeft shows as 0 days; the plural test reads the raw value, so only exactly
        // 1 drops the s: 1 gives "1 day left", 3 gives "3 days left".
        val d = plan.daysLeft ?: 0
        "Trial · $d day${if (plan.daysLeft == 1) "" else "s"} left"
    }
    "free" -> "Free plan · Upgrade"
    else -> null
}

/**
 * The plan status chip. Tapping it calls [onClick]. Shows nothing when the
 * plan is neither trial nor free.
 */
@Composable
fun PlanChip(plan: AppPlan?, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A null plan or a tier other than trial or free makes the composable emit nothing.
    val text = planChipText(plan) ?: return
    // Solid fill on the free plan and when seven or fewer days are left,
    // a faint tint otherwise.
    val urgent = plan?.tier == "free" || (plan?.daysLeft ?: Int.MAX_VALUE) <= 7
    val base = if (active) mint else Color(0xFF3E6D25)
    val focused = remember { mutableStateOf(false) }
    // For urgency, a trial with null daysLeft counts as Int.MAX_VALUE and stays tinted even though
    // its text says 0 days; daysLeft 7 fills solid, 8 gets the 14% tint.
    val fill = if (urgent) base else base.copy(alpha = 0.14f)
    // On a solid fill the text switches to Ink or white for contrast; on the faint tint it reuses
    // the base colour.
    val ink = if (urgent) {
        if (active) Ink else Color(0xFFFFFFFF)
    } else {
        base
    }
    // onFocusChanged sits before clickable so it observes the focus target that clickable adds;
    // the 2dp white border marks focus. Padding comes last, so the fill and border enclose it.
    Text(
        text = text,
        color = ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .background(fill, RoundedCornerShape(50))
            .border(
                if (focused.value) 2.dp else 0.dp,
                Color(0xFFFFFFFF),
                RoundedCornerShape(50),
            )
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * The GetPremium screen, worded per situation: a gated feature, a trial, or a
 * plain upgrade. Back always dismisses it. The ways to upgrade are WhatsApp,
 * email and call to the provider (QR codes on wide screens, buttons on phones).
 */
@Composable
fun GetPremiumScreen(
    plan: AppPlan,
    /** Friendly label of the feature that opened this screen, if a gate did. */
    feature: String?,
    /** Account name, included in the contact prefill. */
    account: String?,
    wide: Boolean,
    onDismiss: () -> Unit,
    purchases: PremiumPurchases,
    /** Starts the purchase; only called from the buy button. */
    onBuy: () -> Unit,
) {
    val context = LocalContext.current
    // Wide layouts use the Ink, Panel and Muted colours, phones the PhoneCanvas, white and
    // PhoneInk set.
    val canvas = if (wide) Ink else PhoneCanvas
    val panelBg = if (wide) Panel else Color.White
    val textColor = if (wide) Color.White else PhoneInk
    val mutedColor = if (wide) Muted else PhoneMuted
    // The subscription green: mint on wide screens, a darker green on phones.
    val green = if (wide) mint else Color(0xFF3E6D25)

    // With no account the suffix is empty, so the prefill is just the greeting.
    val who = account?.let { " My account: $it" }.orEmpty()
    val prefill = "Hi, I'd like Fensavan Premium.$who"
    // Attached to the Back button below, so that button takes focus first.
    val firstFocus = remember { FocusRequester() }

    // Back dismisses the screen.
    BackHandler(onBack = onDismiss)
    // requestFocus throws when the requester is not yet attached, so a failure is swallowed rather
    // than crashing the screen.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // A feature gate wins over the trial wording, so a trial user stopped by a gate sees the
    // feature headline.
    val headline = when {
        feature != null -> "$feature is a Premium feature"
        plan.tier == "trial" -> "Your free trial"
        else -> "Upgrade to Premium"
    }
    // "Everything plays for 10 more days." / what the free plan does play.
    val situation = when (plan.tier) {
        "trial" -> {
            val d = plan.daysLeft ?: 0
            "Everything plays for $d more day${if (plan.daysLeft == 1) "" else "s"}."
        }
        "free" -> {
            // Sections are ordered live, movies, series, media; a key outside that list gets index
            // -1, sorts first and is shown as its raw key. E.g. {series, live} reads "Live TV and
            // Series".
            val have = plan.playableSections.sortedBy { listOf("live", "movies", "series", "media").indexOf(it) }
            // An empty set joins to an empty string, which the ifBlank below replaces with
            // "browsing only".
            val names = have.joinToString(" and ") {
                mapOf("live" to "Live TV", "movies" to "Movies", "series" to "Series", "media" to "Media")[it] ?: it
            }
            "Your free plan includes ${names.ifBlank { "browsing only" }}."
        }
        else -> ""
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(canvas),
        contentAlignment = Alignment.Center,
    ) {
        // On wide screens the panel takes 70% of the width, capped at 860dp; on phones the 16dp
        // padding before the background acts as an outer margin and the inner padding spaces the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth(if (wide) 0.7f else 1f)
                .widthIn(max = 860.dp)
                .padding(if (wide) 0.dp else 16.dp)
                .verticalScroll(rememberScrollState())
                .background(panelBg, RoundedCornerShape(8.dp))
                .padding(if (wide) 30.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("FENSAVAN / PREMIUM", color = green, fontWeight = FontWeight.Black)
            Text(headline, color = textColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Tiers other than trial and free have an empty situation and skip this line.
            if (situation.isNotBlank()) {
                Text(situation, color = mutedColor, fontSize = 14.sp)
            }
            // The Google Play branch; its condition is always false, so the
            // provider contact branch below is what shows.
            if ("".isNotBlank()) {
                Text(
                    "Premium unlocks every section on all your devices.",
                    color = textColor,
                    fontSize = 15.sp,
                )
                if (purchases.available) {
                    Button(
                        onClick = onBuy,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !purchases.busy,
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                    ) {
                        Text(
                            if (purchases.busy) {
                                "Waiting for Google Play\u2026"
                            } else {
                                "Get Premium" + purchases.price?.let { " \u00b7 $it" }.orEmpty()
                            },
                        )
                    }
                    Text(
                        "Billed by Google Play. Cancel any time in Google Play.",
                        color = mutedColor,
                        fontSize = 12.sp,
                    )
                } else {
                    Text(
                        "Premium can be bought here once Google Play is available on this device.",
                        color = mutedColor,
                        fontSize = 14.sp,
                    )
                }
                purchases.message?.let {
                    Text(it, color = Color(0xFFB94E37), fontSize = 13.sp)
                }
            } else {
                // A blank provider message falls back to the generic upgrade line.
                Text(
                    plan.upgrade.message.ifBlank { "Upgrade to Premium to watch everything." },
                    color = textColor,
                    fontSize = 15.sp,
                )

                // plan.upgrade.isEmpty chooses between this fallback and the contact list; each
                // contact below still shows only when its own field is non-blank.
                if (plan.upgrade.isEmpty) {
                    Text("Contact your provider to upgrade.", color = mutedColor, fontSize = 14.sp)
                } else {
                    // Wide screens show QR codes to scan; phones tap a button.
                    if (wide) {
                        // Each QR encodes the same URI the matching phone button opens, so a phone
                        // that scans it gets the chat, mail draft or dial link.
                        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                            if (plan.upgrade.whatsapp.isNotBlank()) {
                                QrContact(
                                    label = "WhatsApp",
                                    value = plan.upgrade.whatsapp,
                                    uri = whatsappUri(plan.upgrade.whatsapp, prefill),
                                    titleColor = textColor,
                                    valueColor = mutedColor,
                                )
                            }
                            if (plan.upgrade.email.isNotBlank()) {
                                QrContact(
                                    label = "Email",
                                    value = plan.upgrade.email,
                                    uri = emailUri(plan.upgrade.email, prefill),
                                    titleColor = textColor,
                                    valueColor = mutedColor,
                                )
                            }
                            if (plan.upgrade.phone.isNotBlank()) {
                                // Spaces, dashes and brackets are dropped; only digits and '+'
                                // reach the tel: URI.
                                val tel = plan.upgrade.phone.filter { it.isDigit() || it == '+' }
                                QrContact(
                                    label = "Call",
                                    value = plan.upgrade.phone,
                                    uri = "tel:$tel",
                                    titleColor = textColor,
                                    valueColor = mutedColor,
                                )
                            }
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (plan.upgrade.whatsapp.isNotBlank()) {
                                ContactButton("WhatsApp ${plan.upgrade.whatsapp}", green) {
                                    openUri(context, whatsappUri(plan.upgrade.whatsapp, prefill))
                                }
                            }
                            if (plan.upgrade.email.isNotBlank()) {
                                ContactButton("Email ${plan.upgrade.email}", green) {
                                    openUri(context, emailUri(plan.upgrade.email, prefill))
                                }
                            }
                            if (plan.upgrade.phone.isNotBlank()) {
                                ContactButton("Call ${plan.upgrade.phone}", green) {
                                    // ACTION_DIAL opens the dialer with the number filled in
                                    // rather than placing the call.
                                    val tel = "tel:" + plan.upgrade.phone.filter { it.isDigit() || it == '+' }
                                    openUri(context, tel, Intent.ACTION_DIAL)
                                }
                            }
                        }
                    }
                }
            }

            // This focus state drives the 3dp white ring, which is drawn only on wide screens.
            val backFocused = remember { mutableStateOf(false) }
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .focusRequester(firstFocus)
                    .onFocusChanged { backFocused.value = it.isFocused }
                    .border(
                        if (backFocused.value && wide) 3.dp else 0.dp,
                        Color.White,
                        RoundedCornerShape(50),
                    ),
            ) { Text("Back to browsing", color = textColor) }
        }
    }
}

/**
 * Full-width filled button in the given colour, one per phone contact.
 */
@Composable
private fun ContactButton(label: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = color),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(label) }
}

@Composable
private fun QrContact(label: String, value: String, uri: String, titleColor: Color, valueColor: Color) {
    // Keyed on uri, so the 360-pixel bitmap is encoded once and rebuilt only when the contact URI
    // changes; it is drawn scaled into 150dp.
    val bitmap = remember(uri) { qrBitmap(uri, 360) }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The white backing plus padding keeps a light margin around the code on the dark wide
        // panel.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "$label QR code",
            modifier = Modifier
                .size(150.dp)
                .background(Color.White, RoundedCornerShape(6.dp))
                .padding(8.dp),
        )
        Text(label, color = titleColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = valueColor, fontSize = 12.sp)
    }
}

/** Render [content] as a QR code bitmap (ZXing core; black on white). */
fun qrBitmap(content: String, size: Int): Bitmap {
    // The matrix is requested at exactly size by size, so each matrix cell maps to one pixel.
    val matrix = QRCodeWriter()
        .encode(content, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    // Pixels are row-major: index i is column i % size and row i / size, e.g. with size 360 index
    // 365 is column 5, row 1.
    for (i in pixels.indices) {
        pixels[i] = if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Only digits are kept, so a '+' or separators in the stored number are dropped; the prefill is
 * percent-encoded into the text parameter.
 */
private fun whatsappUri(number: String, text: String): String {
    val digits = number.filter { it.isDigit() }
    return "https://wa.me/$digits?text=${Uri.encode(text)}"
}

/**
 * Subject and body are percent-encoded; the address is inserted unencoded.
 */
private fun emailUri(address: String, text: String): String =
    "mailto:$address?subject=${Uri.encode("Fensavan Premium")}&body=${Uri.encode(text)}"

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no app handles the URI,
 * the exception is swallowed and the tap does nothing.
 */
private fun openUri(context: Context, uri: String, action: String = Intent.ACTION_VIEW) {
    try {
        context.startActivity(
            Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
    }
}
