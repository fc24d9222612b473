package com.telberia.cloud.model;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.cloud.model.requests.DataRequest;
import com.telberia.cloud.model.requests.EventRequest;

import j.f_2;
import j.j_2;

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

    public static String smartphoneEventsToString(@NonNull List<String> strings) {
        JSONObject jsonObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        try {
            for (String event: strings) {
                jsonArray.put(new JSONObject(event));
            }
            jsonObject.put("lifeCyclesSmartphone", jsonArray);
        } catch (JSONException e) {
            Log.e("Events", "JSONException when parsing smartphone events string");
        }

        return jsonObject.toString();
    }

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

    @Override
    public String toJson() {
        j_2 jsonObject = new j_2();
        f_2 jsonArray = new f_2();
        for (EventRequest eventRequest : this.deviceEvents) {
            jsonArray.h(eventRequest.toJsonObject());
        }
        jsonObject.h("deviceEvents", jsonArray);
        return jsonObject.toString();
    }

    public List<EventRequest> getDeviceEvents() {
        return deviceEvents;
    }
}
