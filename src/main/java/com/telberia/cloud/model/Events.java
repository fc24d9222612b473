/*
 * Builds request bodies that batch events under a single JSON array key. The two static helpers
 * wrap already serialized event strings. The instance form serializes EventRequest objects through
 * each one's toJsonObject, so every event's blob stays nested JSON.
 */
package com.telberia.cloud.model;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.cloud.model.requests.DataRequest;
import com.telberia.cloud.model.requests.EventRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Events extends DataRequest {
    @Keep
    private List<EventRequest> deviceEvents;

    public Events(List<EventRequest> deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    /**
     * Parses each string as a JSON object and wraps the array under "lifeCyclesSmartphone".
     */
    public static String smartphoneEventsToString(@NonNull List<String> strings) {
        JSONObject jsonObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        try {
            for (String event: strings) {
                // If any entry is not a valid JSON object, the loop stops and the key is never
                // added, so the result is "{}".
                jsonArray.put(new JSONObject(event));
            }
            jsonObject.put("lifeCyclesSmartphone", jsonArray);
        } catch (JSONException e) {
            Log.e("Events", "JSONException when parsing smartphone events string");
        }

        return jsonObject.toString();
    }

    /**
     * For example, the list ["{\"a\":1}"] gives {"deviceEvents":[{"a":1}]}. Invalid entries behave
     * the same way as in smartphoneEventsToString.
     */
    public static String toString(@NonNull List<String> strings) {
        JSONObject jsonObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        try {
            for (String event: strings) {
                jsonArray.put(new JSONObject(event));
            }
            jsonObject.put("deviceEvents", jsonArray);
        } catch (JSONException e) {
            Log.e("Events", "JSONException when parsing events string");
        }

        return jsonObject.toString();
    }

    /**
     * Gson's reflective default is overridden so that each event's blob is embedded as parsed
     * JSON.
     */
    @Override
    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        // A null deviceEvents list throws here, because the loop dereferences it.
        for (EventRequest eventRequest : this.deviceEvents) {
            jsonArray.add(eventRequest.toJsonObject());
        }
        jsonObject.add("deviceEvents", jsonArray);
        return jsonObject.toString();
    }

    public List<EventRequest> getDeviceEvents() {
        return deviceEvents;
    }
}
