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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

// Sends the stored data events of known devices to the cloud
internal class CloudDataFeature(val context: Context) {

    // Errors counted for the current device; sending stops once it reaches errorThreshold
    internal var errorCount = 0
    var interrupted = false
    private val isInit get() = EventClient.isInit()
    // Next page ID to send for the current device
    internal var sendID = 0
    internal val TAG = CloudDataFeature::class.java.simpleName
    private val DEVICE_URL = BuildConfig.CLOUD_DOMAIN + "/devices/"
    private val token = "YOUR_API_TOKEN"

    internal val knownDevicesKey = "LUCIE_KNOWN_DEVICES"
    internal val lucieKey = "LUCIE"
    internal val storeIdKey = "STORE_ID"
    internal val sendIdKey = "SEND_ID"
    internal val deleteIdKey = "DELETE_ID"

    internal var hasInternet = true
    internal val devicesPrefs = context.getSharedPreferences("LUCIE_PREFS_KNOWN_DEVICES", Context.MODE_PRIVATE)
    internal val dataPrefs = context.getSharedPreferences("LUCIE_PREFS_DATA_EVENTS", Context.MODE_PRIVATE)
    // Threshold of errors in the asynchronous cloud service
    internal val errorThreshold = 10
    // Starts with its only permit taken; the request listener releases it when a request finishes
    internal val semaphore = Semaphore(1, 1)

    /**
     * Posts the events stored in page [sendId] of [deviceId].
     * On success sendID is incremented and saved; in both cases the semaphore is released.
     * @param deviceId:  String
     * @param sendId: Int
     */
    internal fun extractDataEvents(deviceId: String, sendId: Int) {
        Log.d(TAG, "ExtractDataEvents - Trying to send events for sendID $sendId")
        // Try to send events
        val dataEvents = dataPrefs.getStringSet(lucieKey+ deviceId + sendId, HashSet<String>()) as HashSet<String>
        var postRequest =
                CloudRequest(RequestType.POST, DEVICE_URL + deviceId + "/bulkevent", Events.toString(ArrayList(dataEvents)))
        CloudRequestTask(
        "Bearer $token",
                object : CloudRequestListener<String>() {
                    override fun onError(error: CloudError) {
                        // If there are errors, release semaphore lock but do not increase sendId
                        NetworkChecker.hasInternetConnection {
                            hasInternet = it
                        }
                        // sendID is left as is, so the run loop posts the same page again until
                        // errorCount reaches errorThreshold.
                        errorCount++
                        semaphore.release()
                    }

                    override fun onResponse(response: String) {
                        // If there are no errors, set new sendId and commit change
                        Log.d(TAG, "CloudRequestListener - Done sending events for $deviceId with $sendId")
                        // This increment must come before the release, because the run loop reads
                        // sendID right after acquire returns.
                        sendID++
                        dataPrefs.edit().putInt(lucieKey+deviceId+sendIdKey, sendID).commit()

                        // Unlock the semaphore so the next page can be sent
                        semaphore.release()
                    }
                }
        )
            .execute(postRequest)
    }

    suspend fun run() {

        // Do not run if data offloading has not started
        if (!isInit) {
            return
        }

        coroutineScope {
            // The loop blocks in Thread.sleep, so it runs on the IO pool: the Default pool may have only two threads
            launch(Dispatchers.IO) {
                Log.i(TAG, "Running...")

                // Delete all sent events. Only delete pages with events.
                val knownDevices = devicesPrefs.getStringSet(knownDevicesKey, HashSet<String>()) as HashSet<String>
                // For each known device, pages from deleteID up to sendID - 1 were sent and are
                // removed; e.g. deleteID 2 and sendID 5 remove pages 2, 3 and 4 and store 5 as the
                // new deleteID.
                for (deviceId in knownDevices) {
                    // Get the oldest non sent event
                    sendID = dataPrefs.getInt(lucieKey + deviceId + sendIdKey, 0)
                    // Get the oldest event that has not been deleted
                    val deleteID = dataPrefs.getInt(lucieKey + deviceId + deleteIdKey, 0)
                    // The range is empty when sendID is not above deleteID, and maxOf keeps the
                    // stored deleteID from moving back.
                    val editor = dataPrefs.edit()
                    for (d in deleteID until sendID) {
                        Log.d(TAG, "Removing sent pages with ID $d")
                        editor.remove(lucieKey+deviceId+d)
                    }
                    // Update deleteID if something is now deleted
                    editor.putInt(lucieKey+deviceId+deleteIdKey, maxOf(deleteID, sendID)).commit()
                }
                // interrupted is checked once per cycle, so stopping can wait for a whole send
                // pass and the sleeps.
                while (true) {
                    if (interrupted) {
                        Log.i(TAG, "Killed!")
                        return@launch
                    }
                    NetworkChecker.hasInternetConnection {
                        hasInternet = it
                    }

                    // Get all devices ids and their storedPages
                    val allDevicesFound = devicesPrefs.getStringSet(knownDevicesKey, HashSet<String>()) as HashSet<String>
                    // If there are no devices found, sleep for 60 seconds
                    if (allDevicesFound.isEmpty()) {
                        // Thread.sleep blocks the thread, not only the coroutine; with no devices
                        // this sleep and the one at the end of the loop make two minutes per
                        // cycle.
                        Log.d(TAG, "Sleeping... waiting for deviceId events to be added")
                        Thread.sleep(60000)
                    } else {
                        // Loop over the devices and send every stored page that has not been sent yet
                        for (deviceId in allDevicesFound) {
                            // Pages sendID up to storeID - 1 are pending; e.g. sendID 3 and
                            // storeID 6 send pages 3, 4 and 5.
                            val storeID = dataPrefs.getInt(lucieKey + deviceId + storeIdKey, 0)
                            sendID = dataPrefs.getInt(lucieKey + deviceId + sendIdKey, 0)
                            Log.d(TAG, "ExtractDataEvents - SendID = $sendID storeID = $storeID for deviceId $deviceId")

                            // Send while there are unsent pages, there is internet and errors are below the threshold
                            while (sendID < storeID && hasInternet && errorCount < errorThreshold) {
                                // Only one request is in flight at a time: the next page waits
                                // until the listener releases the semaphore.
                                extractDataEvents(deviceId, sendID)

                                // Wait until the CloudRequestListener releases the semaphore
                                semaphore.acquire()
                            }
                            if (errorCount >= errorThreshold) {
                                Log.d(TAG, "Too many errors, sleeping...")
                            }

                            // Resetting here gives each device its own budget of errorThreshold
                            // failures per cycle.
                            errorCount = 0
                        }
                    }

                    Log.d(TAG, "Sleeping... hasInternet $hasInternet")
                    // One minute wait time
                    Thread.sleep(60000)
                }
            }
        }
    }

}
