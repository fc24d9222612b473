package com.telberia.cloud.webAPIWrapper

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.telberia.cloud.BuildConfig
import com.telberia.cloud.helper.CloudRequest
import com.telberia.cloud.helper.CloudRequestListener
import com.telberia.cloud.helper.CloudRequestTask
import com.telberia.cloud.helper.RequestType
import com.telberia.cloud.model.DataEvent
import com.telberia.cloud.model.LifecycleEvent
import com.telberia.cloud.model.requests.EventRequest
import com.telberia.cloud.model.requests.SmartphoneEventType
import com.telberia.cloud.model.requests.SmartphoneRegister
import com.telberia.cloud.model.requests.SmartphoneRequest
import com.telberia.device.properties.Properties
import java.util.concurrent.locks.ReentrantLock

/**
 * Queues events in SharedPreferences as numbered batches, one batch series per device, and sends
 * the smartphone registration.
 */
class EventClient {

    companion object {
        private val TAG = EventClient::class.java.simpleName

        private lateinit var devicesPrefs: SharedPreferences
        private lateinit var dataPrefs: SharedPreferences
        private lateinit var lifecyclePrefs: SharedPreferences
        private lateinit var smartphonePrefs: SharedPreferences

        private val knownDevicesKey = "LUCIE_KNOWN_DEVICES"
        private val lucieKey = "LUCIE"
        private val storeIdKey = "STORE_ID"

        //Data requests
        private val MAX_REGISTERED_DATA_EVENTS = 60
        //Lifecycle requests
        private val MAX_REGISTERED_LIFECYCLE_EVENTS = 1
        //Smartphone lifecycle request
        private val MAX_REGISTERED_SMARTPHONE_LIFECYCLE_EVENTS = 1


        private val SMARTPHONE_URL = BuildConfig.CLOUD_DOMAIN + "/smartphones/"
        private val token = "YOUR_API_TOKEN"

        //Locks
        private val registerLock = ReentrantLock()
        private val registerLifecycleLock = ReentrantLock()
        private val registerSmartphoneLifecycleLock = ReentrantLock()
        private val devicesLock = ReentrantLock()

        private var context: Context? = null

        /**
         * Must run before any store method, because the lateinit preference fields throw if they
         * are read before assignment. Each event kind gets its own file, so identical keys in
         * different kinds never collide.
         */
        fun init(context: Context) {
            this.context = context
            this.devicesPrefs = context.getSharedPreferences("LUCIE_PREFS_KNOWN_DEVICES", Context.MODE_PRIVATE)
            this.dataPrefs= context.getSharedPreferences("LUCIE_PREFS_DATA_EVENTS", Context.MODE_PRIVATE)
            this.lifecyclePrefs= context.getSharedPreferences("LUCIE_PREFS_LIFECYCLE_EVENTS", Context.MODE_PRIVATE)
            this.smartphonePrefs= context.getSharedPreferences("LUCIE_PREFS_SMARTPHONE_EVENTS", Context.MODE_PRIVATE)
        }

        fun isInit(): Boolean {
            // init sets the context together with the preference fields
            return context != null
        }

        /**
         * Register a new event.
         *
         * @param deviceId    the id of the device that generated the event.
         * @param event       what happened in the SDK
         * @param blob        the payload of the event
         */
        @JvmStatic
        fun registerEvent(deviceId: String, event: DataEvent, blob: String) {
            if (isInit()) {
                // When no timestamp is given, -1 is passed on as the timestamp.
                registerEvent(deviceId, event, blob, -1)
            }
        }


        /**
         * Register a new lifecycle.
         */
        @JvmStatic
        fun registerLifecycleEvent(deviceId: String, lifecycleEvent: LifecycleEvent, blob: String) {
            if (isInit()) {
                val event = lifecycleEvent.name.lowercase()
                val request = EventRequest(event, blob)

                storeLifecycleEvents(request, deviceId)
            }
        }

        /**
         * Register a new Smartphone lifecycle.
         */
        @JvmStatic
        fun registerSmartphoneLifecycleEvent(smartphoneEventType: SmartphoneEventType, blob: String) {
            if (isInit()) {
                storeSmartphoneLifecycleEvents(SmartphoneRequest(smartphoneEventType, blob))
            }
        }


        /**
         * Send the smartphone registration request to the cloud.
         *
         * @param listener receives the result of the request
         */
        @JvmStatic
        fun sendSmartphoneEvent(listener:CloudRequestListener<String>) {
            if (isInit()) {

                val data = SmartphoneRegister().toJson()
                // The registration is POSTed to SMARTPHONE_URL + Properties.SMARTPHONE_ID +
                // "/register", with the bearer token in the request.
                val request = CloudRequest(RequestType.POST, SMARTPHONE_URL + Properties.SMARTPHONE_ID + "/register", data)
                Log.d(TAG, SMARTPHONE_URL + Properties.SMARTPHONE_ID + "/register")
                CloudRequestTask("Bearer $token", listener).execute(request)

            }
        }
        /**
         * Register a new event.
         *
         * @param deviceId    the id of the device that generated the event.
         * @param event       what happened in the SDK
         * @param blob        the payload of the event
         */
        @JvmStatic
        fun registerEvent(deviceId: String, event: DataEvent, blob: String, timestamp: Long) {
            if (isInit()) {
                // For these two events the caller's timestamp is dropped and the two-argument
                // EventRequest constructor is used.
                val request = if (event == DataEvent.HEAT_CONF || event == DataEvent.PRE_HEAT_CONF)
                    EventRequest(event.getName(), blob)
                else
                    EventRequest(event.getName(), blob, timestamp)
                storeDataEvents(request, deviceId)
            }
        }

        private fun checkKnownDevices(deviceId: String) {
            devicesLock.lock()
            // Data and lifecycle stores hold different locks but both reach this method.
            // devicesLock makes their read-modify-write of the device set one at a time, so
            // neither overwrites a device id the other just added.
            val knownDevices: HashSet<String> = HashSet(devicesPrefs.getStringSet(knownDevicesKey, HashSet<String>()))

            if (!knownDevices.contains(deviceId)) {
                Log.d(TAG, "CheckKnownDevices - Saving new deviceId " + deviceId)
                knownDevices.add(deviceId)
                devicesPrefs.edit().putStringSet(knownDevicesKey, knownDevices).apply()
            }

            devicesLock.unlock()
        }

        /**
         * the method saves data events to SharedPreferences.
         * Events are store by deviceId and data can be retrieved grouped by this info.
         *
         * @param request  event request
         * @param deviceId the device id
         */
        @SuppressLint("ApplySharedPref")
        private fun storeDataEvents(request: EventRequest, deviceId: String) {
            // The request is serialized before the lock is taken, so a blob that fails to parse
            // leaves the lock free.
            val json = request.toJson()
            // Held from reading the batch number until it is bumped. Two callers therefore never
            // append to the same batch from a stale copy of the set.
            registerLock.lock()
            Log.d(TAG, "StoreDataEvents - Adding " + json + " for deviceId " + deviceId)
            checkKnownDevices(deviceId)
            // The counter lives under "LUCIE" + deviceId + "STORE_ID" and starts at 0. The batch
            // itself is "LUCIE" + deviceId + storeId, so device "d1" in batch 2 uses "LUCIEd12".
            val storeId = dataPrefs.getInt(lucieKey + deviceId + storeIdKey, 0)
            // Get current set that represent events to send to the cloud machine for this specific deviceId
            val key = lucieKey + deviceId + storeId
            val value = dataPrefs.getStringSet(key, HashSet<String>())
            val currentPendingEvents = HashSet(value)
            // Add new data
            currentPendingEvents.add(json)

            // commit writes synchronously, which is why the lint warning is suppressed. The batch
            // is therefore stored before the counter can move past it.
            dataPrefs.edit().putStringSet(key, currentPendingEvents).commit()
            Log.d(TAG, "StoreDataEvents - Currently have " + currentPendingEvents.size.toString() + " events stored for storeID " + storeId + " of deviceId " + deviceId)

            // Entries are a set, so an identical JSON string counts once. When the 60th distinct
            // entry arrives, the counter advances. The full batch stays under its key, and the
            // next event opens batch storeId + 1.
            if (currentPendingEvents.size >= MAX_REGISTERED_DATA_EVENTS)
                dataPrefs.edit().putInt(lucieKey + deviceId + storeIdKey, storeId + 1).commit()

            registerLock.unlock()
        }



        /**
         * the method saves lifecycle events to SharedPreferences.
         *
         * @param request  event request
         * @param deviceId the device id
         */
        @SuppressLint("ApplySharedPref")
        private fun storeLifecycleEvents(request: EventRequest, deviceId: String) {
            val json = request.toJson()
            registerLifecycleLock.lock()
            Log.d(TAG, "StoreLifecycleEvents - Adding " + json + " for deviceId " + deviceId)
            checkKnownDevices(deviceId)
            val storeId = lifecyclePrefs.getInt(lucieKey + deviceId + storeIdKey, 0)
            // Get current set that represent events to send to the cloud machine for this specific deviceId
            val key = lucieKey + deviceId + storeId
            val value = lifecyclePrefs.getStringSet(key, HashSet<String>())
            val currentPendingEvents = HashSet(value)

            // Add new data
            currentPendingEvents.add(json)

            lifecyclePrefs.edit().putStringSet(key, currentPendingEvents).commit()
            Log.d(TAG, "StoreLifecycleEvents - Currently have " + currentPendingEvents.size.toString() + " events stored for storeID " + storeId + " of deviceId " + deviceId)

            // With a limit of 1, every lifecycle event ends up alone in its own batch.
            if (currentPendingEvents.size >= MAX_REGISTERED_LIFECYCLE_EVENTS)
                lifecyclePrefs.edit().putInt(lucieKey + deviceId + storeIdKey, storeId + 1).commit()

            registerLifecycleLock.unlock()
        }

        /**
         * the method saves smartphone events to SharedPreferences.
         *
         * @param request the smartphone request
         */
        @SuppressLint("ApplySharedPref")
        private fun storeSmartphoneLifecycleEvents(request: SmartphoneRequest) {
            val json = request.toJson()
            registerSmartphoneLifecycleLock.lock()
            Log.d(TAG, "StoreSmartphoneLifecycleEvents - Adding " + json)

            // Smartphone batches carry no device id. The counter is "LUCIESTORE_ID" and the
            // batches are "LUCIE0", "LUCIE1" and so on.
            val storeId = smartphonePrefs.getInt(lucieKey + storeIdKey, 0)

            // Get current set that represent events to send to the cloud machine
            val key = lucieKey + storeId

            val value = smartphonePrefs.getStringSet(key, HashSet<String>())
            val currentPendingEvents = HashSet(value)

            // Add new data
            currentPendingEvents.add(json)

            smartphonePrefs.edit().putStringSet(key, currentPendingEvents).commit()
            Log.d(TAG, "StoreSmartphoneLifecycleEvents - Currently have " + currentPendingEvents.size.toString() + " events stored for storeID " + storeId)

            // The limit is 1, so the counter advances after every stored smartphone event.
            if (currentPendingEvents.size >= MAX_REGISTERED_SMARTPHONE_LIFECYCLE_EVENTS)
                smartphonePrefs.edit().putInt(lucieKey + storeIdKey, storeId + 1).commit()

            registerSmartphoneLifecycleLock.unlock()
        }
    }
}
