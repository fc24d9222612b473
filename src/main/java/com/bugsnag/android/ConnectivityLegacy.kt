/*
 * Tracks network connectivity through the legacy ConnectivityManager API and reports changes to an
 * optional callback. registerForNetworkChanges registers an inner broadcast receiver for
 * connectivity-change broadcasts. On each later broadcast, the receiver calls hasNetworkConnection
 * and retrieveNetworkAccessState on the outer instance and passes both results to the callback.
 * Both queries read the active network info afresh, so no network state is cached between calls.
 */
package com.bugsnag.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectivityLegacy(
    private val context: Context,
    private val cm: ConnectivityManager,
    callback: ((Boolean, String) -> Unit)?
) : Connectivity {
    /**
     * Built once per instance, so its first-broadcast flag carries over every time
     * registerForNetworkChanges is called.
     */
    private val changeReceiver = ConnectivityChangeReceiver(callback)

    override fun registerForNetworkChanges() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        ContextExtensionsKt.registerReceiverSafe(context, changeReceiver, filter)
    }

    override fun hasNetworkConnection(): Boolean {
        val activeNetwork = activeNetworkInfo() ?: return false
        // A network that is still connecting counts as connected here.
        return activeNetwork.isConnectedOrConnecting
    }

    /**
     * Retrieves the active network information, or null when it cannot be read.
     */
    private fun activeNetworkInfo(): NetworkInfo? {
        // A NullPointerException from activeNetworkInfo is read as no network, so
        // hasNetworkConnection() returns false and retrieveNetworkAccessState() returns "none".
        return try {
            cm.activeNetworkInfo
        } catch (ignored: NullPointerException) {
            null
        }
    }

    override fun retrieveNetworkAccessState(): String {
        val activeNetwork = activeNetworkInfo()
        // Any type other than wifi or ethernet maps to "cellular".
        return when (activeNetwork?.type) {
            null -> "none"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "cellular"
        }
    }

    @Suppress("DEPRECATION", "InlinedApi")
    private inner class ConnectivityChangeReceiver(
        private val cb: ((Boolean, String) -> Unit)?
    ) : BroadcastReceiver() {
        private val receivedFirstCallback = AtomicBoolean(false)

        override fun onReceive(context: Context, intent: Intent) {
            // the first broadcast is skipped; only later changes reach the callback
            val previous = receivedFirstCallback.getAndSet(true)

            if (previous) {
                cb?.invoke(hasNetworkConnection(), retrieveNetworkAccessState())
            }
        }
    }
}
