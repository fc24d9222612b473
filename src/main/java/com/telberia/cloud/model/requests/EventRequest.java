/*
 * One device event with a type, a JSON blob, the phone id and creation time in milliseconds. An
 * optional firmware time is included when known. toJsonObject serializes it with Gson, then swaps
 * the blob string for its parsed JSON tree. Events uses this to build batched requests.
 */
package com.telberia.cloud.model.requests;

import androidx.annotation.Keep;

import com.telberia.device.properties.Properties;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@Keep
public class EventRequest extends DataRequest {
    @Keep
    private String type, blob, smartphoneId;
    @Keep
    private long timestamp;
    @Keep
    private Long firmwareTime;

    public EventRequest(String type, String blob) {
        this.type = type;
        this.blob = blob;
        // The phone id is read from the global property each time an event is created.
        smartphoneId = Properties.SMARTPHONE_ID;
        timestamp = System.currentTimeMillis();
        firmwareTime = null;
    }

    public EventRequest(String type, String blob, long firmwareTime) {
        this.type = type;
        this.blob = blob;
        smartphoneId = Properties.SMARTPHONE_ID;
        timestamp = System.currentTimeMillis();
        this.firmwareTime = firmwareTime;
    }

    public String getBlob() {
        return blob;
    }

    /**
     * Unboxing a null firmwareTime throws. Call this only on events built with the three-argument
     * constructor.
     */
    public long getFirmwareTime() {
        return firmwareTime;
    }

    public String getSmartphoneId() {
        return smartphoneId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toJson() {
        return this.toJsonObject().toString();
    }

    public JsonObject toJsonObject() {
        GsonBuilder mapper = new GsonBuilder();
        // The blob must be valid JSON text; otherwise the parser throws before any output is
        // built.
        JsonElement blobElement = new JsonParser().parse(blob);
        JsonObject jsonObject = mapper.create().toJsonTree(this).getAsJsonObject();
        // Makes sure events without a firmware time carry no firmwareTime key.
        if (firmwareTime == null)
            jsonObject.remove("firmwareTime");
        // the blob is embedded as parsed JSON rather than as a string
        jsonObject.remove("blob");
        // A blob of JSON null leaves the event with no blob key at all.
        if (blobElement != null && !blobElement.isJsonNull()) {
            jsonObject.add("blob", blobElement);
        }
        return jsonObject;
    }
}
