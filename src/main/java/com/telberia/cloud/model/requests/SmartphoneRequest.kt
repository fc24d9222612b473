/*
 * Holds a smartphone event type, a JSON payload string and a timestamp, and serializes itself with
 * Gson so the payload is embedded as a JSON value rather than an escaped string.
 */
package com.telberia.cloud.model.requests

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

class SmartphoneRequest : DataRequest {

    val type: SmartphoneEventType
    val blob: String
    var timestamp: Long = System.currentTimeMillis()

    constructor(type: SmartphoneEventType, blob: String) {
        this.type = type
        this.blob = blob
    }

    /**
     * Delegation first sets the default time, which is then overwritten.
     */
    constructor(type: SmartphoneEventType, blob: String, timestamp: Long) : this(type, blob) {
        this.timestamp = timestamp
    }

    override fun toJson(): String {
        val jsonMapper = GsonBuilder()
        // A malformed blob throws here, before serialization.
        val jsonBlob = JsonParser().parse(blob)
        // Serialize this request, then replace the raw blob string with its parsed JSON
        val model = jsonMapper.create().toJsonTree(this).asJsonObject
        model.remove("blob")
        model.add("blob", jsonBlob)
        return model.toString()
    }

}
