package com.telberia.cloud.feature

import android.content.Context
import android.util.Log
import com.telberia.cloud.BuildConfig
import com.telberia.cloud.helper.CloudError
import com.telberia.cloud.helper.CloudRequest
import com.telberia.cloud.helper.CloudRequestListener
import com.telberia.cloud.helper.CloudRequestTask
import com.telberia.cloud.helper.RequestType
import com.telberia.cloud.model.Events
import com.telberia.cloud.webAPIWrapper.EventClient
import com.telberia.cloud.webAPIWrapper.utils.NetworkChecker
import com.telberia.device.properties.Properties
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class CloudSmartphoneFeature(val context: Context) {
    private val isInit get() = EventClient.isInit()
    var interrupted = false

    val TAG = CloudSmartphoneFeature::class.java.simpleName

    private val SMARTPHONE_URL = BuildConfig.CLOUD_DOMAIN + "/smartphones/"
    private val token = "YOUR_API_TOKEN"

    val lucieKey = "LUCIE"
    val storeIdKey = "STORE_ID"
    val sendIdKey = "SEND_ID"
    val deleteIdKey = "DELETE_ID"

    var errorCount = 0
    var hasInternet = true

    val prefs = context.getSharedPreferences("LUCIE_PREFS_SMARTPHONE_EVENTS", Context.MODE_PRIVATE)

    val errorThreshold = 20
    /**
     * One permit, already taken, so each acquire after a request waits for that request's
     * callback. Requests therefore go one at a time.
     */
    val semaphore = Semaphore(1, 1)

    var sendID = 0

    /**
     * Sends page sendID, stored under lucieKey + sendID, so page 4 is "LUCIE4". Every string in
     * the page goes into one request body.
     */
    private fun extractEvents( sendID: Int) {
        Log.d(TAG, "ExtractSmartphoneLifecycleEvents - Trying to send events for sendID ${sendID}")
        val set = prefs.getStringSet("${lucieKey}${sendID}", hashSetOf()) as HashSet<String>

        val request = CloudRequest(RequestType.POST, SMARTPHONE_URL + Properties.SMARTPHONE_ID + "/lifecycle",
            Events.smartphoneEventsToString(ArrayList(set)))

        val cloudRequestTask =  CloudRequestTask(
            "Bearer $token",
            object :
                CloudRequestListener<String>() {
                override fun onResponse(response: String) {
                    Log.d(TAG, "CloudRequestListener - Done sending events with ${sendID}")
                    // Only a success advances and persists the counter. onError leaves it alone,
                    // so the same page is retried.
                    this@CloudSmartphoneFeature.sendID = this@CloudSmartphoneFeature.sendID + 1
                    prefs.edit().putInt("${lucieKey}${sendIdKey}", this@CloudSmartphoneFeature.sendID).apply()
                    semaphore.release()
                }

                override fun onError(error: CloudError) {
                    NetworkChecker.hasInternetConnection { hasInternet = it }
                    errorCount++
                    semaphore.release()
                }
            }
        )
        cloudRequestTask.execute(request)
    }

    suspend fun run()  {
        if (!isInit) return
        coroutineScope {
            launch {
                Log.i(TAG, "Running...")

                // Delete sent pages
                sendID = prefs.getInt("${lucieKey}${sendIdKey}", 0)
                var deleteID = prefs.getInt("${lucieKey}${deleteIdKey}", 0)

                val editor = prefs.edit()
                while (deleteID < sendID) {
                    Log.d(TAG, "Removing sent pages with ID $deleteID")
                    editor.remove("$lucieKey${deleteID}")
                    deleteID += 1
                }
                editor.putInt("${lucieKey}${deleteIdKey}", deleteID).apply()

                // Extract events
                while (true) {
                    // Checked once per cycle, so a stop takes effect only after the 60-second
                    // sleep.
                    if (interrupted) {
                        break
                    }

                    NetworkChecker.hasInternetConnection { hasInternet = it }
                    val storeID = prefs.getInt("${lucieKey}${storeIdKey}", 0)
                    sendID = prefs.getInt("${lucieKey}${sendIdKey}", 0)
                    Log.d(TAG, "ExtractSmartphoneLifecycleEvents - SendID = $sendID storeID = $storeID")

                    // Runs until caught up, offline, or errorThreshold failures in this cycle.
                    // errorCount resets after each cycle.
                    while (sendID < storeID && hasInternet && errorCount < errorThreshold) {
                        extractEvents(sendID)
                        semaphore.acquire()
                    }

                    if (errorCount >= errorThreshold) {
                        Log.d(TAG, "Too many errors, sleeping...")
                    }
                    errorCount = 0
                    Log.d(TAG, "Sleeping... hasInternet $hasInternet")
                    Thread.sleep(60000)
                }
                Log.i(TAG, "Killed!")
            }
        }
    }

}
