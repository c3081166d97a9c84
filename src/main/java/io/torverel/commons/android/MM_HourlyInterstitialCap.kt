/*
 * Limits how many interstitials may be shown within a rolling hour. One shared instance stores
 * display timestamps as strings in shared preferences. onInterstitialDisplayed appends a
 * timestamp, and canDisplayInterstitial counts the stored ones less than an hour old. The cap
 * lives only in memory, so until setUp runs it is Int.MAX_VALUE and every check passes.
 */
package io.torverel.commons.android

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

class MM_HourlyInterstitialCap private constructor(context: Context) {
    private val prefs: SharedPreferences = context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Kept as a string set, so equal millisecond timestamps merge into one entry, and unparsable
     * entries are dropped on read.
     */
    private var lastInterstitialTimestamps: List<Long>?
        get() =
            prefs.getStringSet(LAST_INTERSTITIALS_TIMESTAMP, emptySet())?.mapNotNull { it.toLongOrNull() }
        set(value) = prefs.edit()
            .putStringSet(LAST_INTERSTITIALS_TIMESTAMP, value?.map { it.toString() }?.toSet().orEmpty())
            .apply()

    private var hourlyCap: Int = Int.MAX_VALUE

    companion object {
        private const val PREFS_NAME = "hourlyInterstitialCap"
        private const val LAST_INTERSTITIALS_TIMESTAMP = "lastInterstitialsTimestamp"

        @Volatile
        private var INSTANCE: MM_HourlyInterstitialCap? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MM_HourlyInterstitialCap {
            if (INSTANCE == null) {
                INSTANCE = MM_HourlyInterstitialCap(context.applicationContext)
            }
            return INSTANCE!!
        }
    }

    fun setUp(
        hourlyCap: Int,
    ) {
        this.hourlyCap = hourlyCap
    }

    @JvmOverloads
    fun onInterstitialDisplayed(
        now: Long = System.currentTimeMillis(),
    ) {
        val timestamps = (lastInterstitialTimestamps ?: emptyList()).sorted().toMutableList()

        // Keep only the most recent hourlyCap timestamps
        if (timestamps.size >= hourlyCap && timestamps.isNotEmpty()) {
            timestamps.removeAt(0) // Remove oldest
        }

        timestamps.add(now) // Add current ad
        lastInterstitialTimestamps = timestamps
    }

    @JvmOverloads
    fun canDisplayInterstitial(
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val timestamps = lastInterstitialTimestamps ?: emptyList()
        // Fewer entries than the cap means the limit cannot have been reached, so the age check is
        // skipped.
        if (timestamps.size < hourlyCap) return true

        val ads = timestamps.count { isLastHour(it, now) }
        return ads < hourlyCap
    }

    private fun isLastHour(
        timestamp: Long,
        now: Long,
    ): Boolean {
        // The comparison is strict, so an ad exactly one hour old no longer counts.
        return now - timestamp < TimeUnit.HOURS.toMillis(1)
    }
}
