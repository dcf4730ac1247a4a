/*
 * Holds an account's status and expiry, judges expiry against a Unix-seconds clock, and produces
 * Albanian date, countdown and notice text.
 */
package com.renlalia.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal data class XtreamAccount(
    val username: String?,
    val status: String?,
    val expDate: Long?,
    val activeCons: Long?,
    val maxConnections: Long?,
    val isTrial: Boolean
) {
    fun isExpired(nowSeconds: Long = System.currentTimeMillis() / 1000L): Boolean {
        // The status match ignores case; a null expDate never expires by date, and an expDate
        // equal to now already counts as expired.
        return status?.lowercase() in setOf("expired", "disabled", "banned") || (expDate != null && expDate <= nowSeconds)
    }

    fun expirationLabel(): String {
        val value = expDate ?: return "Nuk është përcaktuar"
        // expDate is in seconds, so it is scaled to milliseconds for Date.
        return SimpleDateFormat("dd.MM.yyyy", Locale("sq", "AL")).format(Date(value * 1000L))
    }

    fun remainingDays(nowSeconds: Long = System.currentTimeMillis() / 1000L): Long? {
        val value = expDate ?: return null
        // Past dates clamp to 0 and integer division floors, so 100,000 seconds left gives 1 day.
        return ((value - nowSeconds).coerceAtLeast(0L)) / 86_400L
    }

    fun expiredNotice(): String =
        if (isTrial) "Periudha juaj e testimit ka përfunduar. Ju lutemi aktivizoni ose rinovoni abonimin për të vazhduar përdorimin e RenlaLia."
        else "Abonimi juaj ka skaduar. Ju lutemi rinovoni abonimin për të vazhduar përdorimin e RenlaLia."

    fun accountTypeLabel(): String = if (isTrial) "Test 24 orë" else "Abonim"
}
