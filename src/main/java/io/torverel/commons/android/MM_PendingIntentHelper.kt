/*
 * Adds the PendingIntent mutability flag that Android 12 and later require to the given flags.
 */
package io.torverel.commons.android

import android.app.PendingIntent
import android.os.Build

import kotlin.jvm.JvmStatic

object MM_PendingIntentHelper {
    @JvmStatic
    @JvmOverloads
    fun appendMutabilityFlag(flags: Int, mutable: Boolean = false): Int {
        // For example, FLAG_UPDATE_CURRENT with mutable false gains FLAG_IMMUTABLE on 12 and later
        // and is returned unchanged below that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val appendFlag = when {
                mutable -> PendingIntent.FLAG_MUTABLE
                else -> PendingIntent.FLAG_IMMUTABLE
            }
            flags or appendFlag
        } else {
            flags
        }
    }
}
