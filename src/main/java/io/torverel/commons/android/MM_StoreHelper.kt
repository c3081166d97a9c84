package io.torverel.commons.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlin.jvm.JvmStatic

object MM_StoreHelper {

    /**
     * Opens the app's page in the store app.
     */
    @JvmStatic
    fun openAppDetail(context: Context, packageName: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }
}
