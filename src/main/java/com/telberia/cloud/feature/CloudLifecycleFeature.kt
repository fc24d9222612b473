package com.telberia.cloud.feature

import android.content.Context
import android.util.Log
import com.telberia.cloud.BuildConfig
import com.telberia.cloud.helper.CloudError
import com.telberia.cloud.helper.CloudRequest
import com.telberia.cloud.helper.CloudRequestListener
import com.telberia.cloud.helper.CloudRequestTask
import com.telberia.cloud.helper.RequestType
import com.telberia.cloud.webAPIWrapper.EventClient
import com.telberia.cloud.webAPIWrapper.utils.NetworkChecker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class CloudLifecycleFeature(val context: Context) {
    private val isInit get() = EventClient.isInit()
    var interrupted = false

    val TAG = CloudLifecycleFeature::class.java.simpleName

    private val DEVICE_URL = BuildConfig.CLOUD_DOMAIN + "/devices/"
    private val token = "YOUR_API_TOKEN"

    val knownDevicesKey = "LUCIE_KNOWN_DEVICES"
    val lucieKey = "LUCIE"
    val storeIdKey = "STORE_ID"
    val sendIdKey = "SEND_ID"
    val deleteIdKey = "DELETE_ID"

    var errorCount = 0
    var hasInternet = true

    val devicesPrefs = context.getSharedPreferences("LUCIE_PREFS_KNOWN_DEVICES", Context.MODE_PRIVATE)
    val prefs = context.getSharedPreferences("LUCIE_PREFS_LIFECYCLE_EVENTS", Context.MODE_PRIVATE)

    val errorThreshold = 10
    /**
     * One permit that starts already taken, so the first acquire suspends until a request callback
     * releases it. This keeps exactly one request in flight.
     */
    val semaphore = Semaphore(1, 1)

    var sendID = 0

    /**
     * Sends page sendID of deviceId, stored under lucieKey + deviceId + sendID. For example,
     * device "A1" and page 3 give "LUCIEA13". Only the page set's first string becomes the body.
     */
    private fun extractEvents(deviceId: String, sendID: Int) {
        Log.d(TAG, "ExtractLifecycleEvents - Trying to send events for sendID ${sendID}")
        val set = prefs.getStringSet("${lucieKey}${deviceId}${sendID}", hashSetOf()) as HashSet<String>
        val request = CloudRequest(RequestType.POST, DEVICE_URL + deviceId + "/lifecycle", set.elementAt(0))
        val cloudRequestTask =  CloudRequestTask(
            "Bearer $token",
            object :
                CloudRequestListener<String>() {
                override fun onResponse(response: String) {
                    Log.d(TAG, "CloudRequestListener - Done sending events for ${deviceId} with ${sendID}")
                    // Advances the shared counter, not the parameter, and persists it so a restart
                    // resumes after the last acknowledged page.
                    this@CloudLifecycleFeature.sendID = this@CloudLifecycleFeature.sendID + 1
                    prefs.edit().putInt("${lucieKey}${deviceId}${sendIdKey}", this@CloudLifecycleFeature.sendID).apply()
                    semaphore.release()
                }

                // The counter is left unchanged, so the next pass retries the same page.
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
                for (deviceId in devicesPrefs.getStringSet(knownDevicesKey, hashSetOf()) as HashSet<String>) {
                    // Pages below sendID were acknowledged. Those from deleteID up to sendID are
                    // removed, e.g. deleteID 2 and sendID 5 remove 2, 3 and 4, then store 5.
                    sendID = prefs.getInt("${lucieKey}${deviceId}${sendIdKey}", 0)
                    var deleteID = prefs.getInt("${lucieKey}${deviceId}${deleteIdKey}", 0)

                    val editor = prefs.edit()
                    while (deleteID < sendID) {
                        Log.d(TAG, "Removing sent pages with ID $deleteID")
                        editor.remove("$lucieKey${deviceId}${deleteID}")
                        deleteID += 1
                    }
                    // commit() writes before returning, so the delete counter is stored before
                    // sending starts.
                    editor.putInt("${lucieKey}${deviceId}${deleteIdKey}", deleteID).commit()
                }

                // Extract events
                while (true) {
                    // Checked only once per cycle, so a stop takes effect after the current cycle
                    // and its sleep.
                    if (interrupted) {
                        break
                    }

                    NetworkChecker.hasInternetConnection { hasInternet = it }
                    val deviceIds = devicesPrefs.getStringSet(knownDevicesKey, hashSetOf()) as HashSet<String>

                    if (deviceIds.isEmpty()) {
                        Log.d(TAG, "Sleeping... waiting for deviceId events to be added")
                        Thread.sleep(60000)
                    } else {
                        for (deviceId in deviceIds) {
                            val storeID = prefs.getInt("${lucieKey}${deviceId}${storeIdKey}", 0)
                            sendID = prefs.getInt("${lucieKey}${deviceId}${sendIdKey}", 0)
                            Log.d(
                                TAG,
                                "ExtractLifecycleEvents - SendID = $sendID storeID = $storeID for deviceId $deviceId"
                            )

                            // Stops when the device is caught up, the connection is reported lost,
                            // or errorThreshold failures have built up in this cycle.
                            while (sendID < storeID && hasInternet && errorCount < errorThreshold) {
                                extractEvents(deviceId, sendID)
                                // Suspends until the callback of the request just started releases
                                // the permit.
                                semaphore.acquire()
                            }
                        }
                    }

                    if (errorCount >= errorThreshold) {
                        Log.d(TAG, "Too many errors, sleeping...")
                    }
                    // Failures count per cycle, and the 60-second sleep acts as the backoff.
                    errorCount = 0
                    Log.d(TAG, "Sleeping... hasInternet $hasInternet")
                    Thread.sleep(60000)
                }
                Log.i(TAG, "Killed!")
            }
        }
    }

}
