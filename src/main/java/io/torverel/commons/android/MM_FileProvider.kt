/*
 * Subclasses FileProvider, and getAuthority appends a fixed suffix to the app's package name.
 */
package io.torverel.commons.android

import android.content.Context
import androidx.core.content.FileProvider

class MM_FileProvider : FileProvider() {
    companion object {
        fun getAuthority(context: Context): String =
            "${context.packageName}.io.torverel.commons.android.library.fileprovider"
    }
}
