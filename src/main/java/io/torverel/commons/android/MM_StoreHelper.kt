package io.torverel.commons.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlin.jvm.JvmStatic

object MM_StoreHelper {

    /**
     * Opens the app's page in the store app, or on the store's web page when no store app takes it.
     */
    @JvmStatic
    fun openAppDetail(context: Context, packageName: String) {
        try {
            context.startActivity(storeIntent(context, "market://details?id=$packageName"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(storeIntent(context, "https://play.google.com/store/apps/details?id=$packageName"))
        }
    }

    private fun storeIntent(context: Context, uri: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
