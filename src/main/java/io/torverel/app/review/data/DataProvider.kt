/*
 * Keeps the review prompt's persistent counters and flags in a private SharedPreferences file,
 * with a getter and a setter or update step for each. Sessions are plain Long numbers. Callers
 * store the current one with setCurrentSession, and the crash and pre-prompt checks compare other
 * stored session numbers against it, so it must be set before those checks mean anything. Missing
 * keys read back as 0 or false. Every write goes through apply(), so values change in memory at
 * once and reach disk later.
 */
package io.torverel.app.review.data

import android.content.Context
import android.content.SharedPreferences

internal object DataProvider {

    private const val FILE_NAME: String = "data"

    /**
     * These are the key names in the file; renaming one leaves values already stored under the old
     * name unread.
     */
    private const val CURRENT_SESSION: String = "currentSession"
    private const val LAST_SESSION_WITH_CRASH: String = "lastSessionWithCrash"
    private const val CORE_ACTIONS_COUNT: String = "coreActionsCount"
    private const val HAS_TAPPED_RATE: String = "hasTappedRate"
    private const val LAST_SESSION_PRE_PROMPT_WAS_DISPLAYED: String = "lastSessionPrePromptWasDisplayed"
    private const val PRE_PROMPT_SHOW_COUNT: String = "prePromptShowCount"
    private const val CORE_ACTION_COUNT_WHEN_PRE_PROMPT_WAS_TRIGGERED = "coreActionCountWhenPrePromptWasTriggered"

    //region: Current Session
    fun getCurrentSession(context: Context): Long = context.prefs()
        .getLong(CURRENT_SESSION, 0)

    fun setCurrentSession(context: Context, session: Long) = context.prefs().edit()
        .putLong(CURRENT_SESSION, session)
        .apply()
    //endregion: Current Session

    //region: Last Session With Crash
    fun getLastSessionWithCrash(context: Context): Long = context.prefs()
        .getLong(LAST_SESSION_WITH_CRASH, 0)

    /**
     * True only when a crash session was ever stored and it is at most one behind the current
     * session. With current 5, a crash stored at 4 or 5 gives true and one at 3 gives false. The
     * contains() check stops the 0 default from counting as a crash when the current session is 0
     * or 1.
     */
    fun hasCrashedOnLastSession(context: Context): Boolean = context.prefs().contains(LAST_SESSION_WITH_CRASH) &&
        getCurrentSession(context) - getLastSessionWithCrash(context) <= 1

    fun setLastSessionWithCrash(context: Context, session: Long) = context.prefs().edit()
        .putLong(LAST_SESSION_WITH_CRASH, session)
        .apply()
    //endregion: Last Session With Crash

    //region: Core Actions Count
    fun getCoreActionsCount(context: Context): Long = context.prefs().getLong(CORE_ACTIONS_COUNT, 0)

    /**
     * This is a read-modify-write in two steps. Because apply() updates the in-memory values at
     * once, back-to-back calls on one thread each see the previous increment, so 0 becomes 1, then
     * 2.
     */
    fun increaseCoreActionsCount(context: Context) {
        val count: Long = getCoreActionsCount(context) + 1
        context.prefs().edit()
            .putLong(CORE_ACTIONS_COUNT, count)
            .apply()
    }
    //endregion: Core Actions Count

    //region: Has Tapped Rate
    fun hasTappedRate(context: Context): Boolean = context.prefs().getBoolean(HAS_TAPPED_RATE, false)

    fun setHasTappedRate(context: Context) {
        context.prefs().edit()
            .putBoolean(HAS_TAPPED_RATE, true)
            .apply()
    }
    //endregion: Has Tapped Rate

    //region: Last Session Pre Prompt Displayed
    fun getLastSessionPrePromptDisplayed(context: Context): Long = context.prefs().getLong(LAST_SESSION_PRE_PROMPT_WAS_DISPLAYED, 0)

    /**
     * Compares raw session numbers. If neither key was ever written, both read 0, so this returns
     * true before any session is stored.
     */
    fun hasSeenPrePromptThisSession(context: Context): Boolean {
        val currentSession: Long = getCurrentSession(context)
        val lastSessionDisplayed: Long = getLastSessionPrePromptDisplayed(context)
        return lastSessionDisplayed == currentSession
    }
    //endregion: Last Session Pre Prompt Displayed

    //region: Pre Prompt Show Count
    fun getPrePromptShowCount(context: Context): Int = context.prefs()
        .getInt(PRE_PROMPT_SHOW_COUNT, 0)

    fun getCoreActionsCountWhenPrePromptWasTriggered(context: Context): Long = context.prefs()
        .getLong(CORE_ACTION_COUNT_WHEN_PRE_PROMPT_WAS_TRIGGERED, 0)

    /**
     * Stamps the current session, snapshots the core action count and bumps the show count, each
     * as its own apply(); a show count of 2 becomes 3. Call it after setCurrentSession so the
     * stamp matches what hasSeenPrePromptThisSession compares against.
     */
    fun onPrePromptDisplayed(context: Context) {
        val currentSession: Long = getCurrentSession(context)
        context.prefs().edit()
            .putLong(LAST_SESSION_PRE_PROMPT_WAS_DISPLAYED, currentSession)
            .apply()

        // Record the core action count when the prompt was triggered
        val coreActionsCount: Long = getCoreActionsCount(context)
        context.prefs().edit()
            .putLong(CORE_ACTION_COUNT_WHEN_PRE_PROMPT_WAS_TRIGGERED, coreActionsCount)
            .apply()

        val prePromptShowCount: Int = getPrePromptShowCount(context) + 1
        context.prefs().edit()
            .putInt(PRE_PROMPT_SHOW_COUNT, prePromptShowCount)
            .apply()
    }
    //endregion: Pre Prompt Show Count

    private fun Context.prefs(): SharedPreferences {
        // Looked up on every call; Android returns the same cached instance for a given file name.
        return this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }
}
