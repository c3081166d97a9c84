/*
 * Reports whether the device has an active Wi-Fi or cellular connection. Below Android M it reads
 * the older network info, and from M on it reads the transport capabilities; a missing service,
 * network or capabilities object yields false.
 */
package io.torverel.commons.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object MM_ConnectionUtils {

    fun isOnline(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo = cm.activeNetworkInfo ?: return false
            return networkInfo.isConnected &&
                (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
        }

        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network)

        // An active network with neither transport, such as ethernet, returns false.
        return (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) ||
            (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
    }
}
