package com.bugsnag.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports the active network state through ConnectivityManager; the optional callback gets the
 * connected flag and network type on connectivity broadcasts after the first.
 */
internal class z_2(
    context: Context,
    cm: ConnectivityManager,
    callback: ((Boolean, String) -> Unit)?
) : v_2 {
    private val b = context
    private val c = cm
    private val a = a_2(callback)

    override fun a() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        b0_2.f(b, a, filter)
    }

    override fun b(): Boolean {
        val activeNetwork = d() ?: return false
        return activeNetwork.isConnectedOrConnecting
    }

    /**
     * Retrieves the active network information, or null when it cannot be read.
     */
    private fun d(): NetworkInfo? {
        // A NullPointerException from activeNetworkInfo is read as no network, so b() returns
        // false and c() returns "none".
        return try {
            c.activeNetworkInfo
        } catch (ignored: NullPointerException) {
            null
        }
    }

    override fun c(): String {
        val activeNetwork = d()
        // Every network type other than Wi-Fi and Ethernet is reported as "cellular".
        return when (activeNetwork?.type) {
            null -> "none"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "cellular"
        }
    }

    @Suppress("DEPRECATION", "InlinedApi")
    private inner class a_2(
        private val b: ((Boolean, String) -> Unit)?
    ) : BroadcastReceiver() {
        private val a = AtomicBoolean(false)

        override fun onReceive(context: Context, intent: Intent) {
            // the first broadcast is skipped; only later changes reach the callback
            val previous = a.getAndSet(true)

            if (previous) {
                b?.invoke(this@z_2.b(), this@z_2.c())
            }
        }
    }
}
