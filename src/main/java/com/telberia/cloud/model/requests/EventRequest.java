package com.telberia.cloud.model.requests;

import androidx.annotation.Keep;

import com.telberia.device.properties.Properties;

import j.e_2;
import j.g_2;
import j.j_2;
import j.l_2;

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

    public j_2 toJsonObject() {
        e_2 mapper = new e_2();
        g_2 blobElement = new l_2().a(blob);
        j_2 jsonObject = mapper.b().x(this).b();
        if (firmwareTime == null)
            jsonObject.j("firmwareTime");
        // the blob is embedded as parsed JSON rather than as a string
        jsonObject.j("blob");
        if (blobElement != null && !blobElement.e()) {
            jsonObject.h("blob", blobElement);
        }
        return jsonObject;
    }
}
