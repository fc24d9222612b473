/*
 * Registration body describing this phone. The fields are set once in the constructor from a fixed
 * SDK string, the cleaned-up device name and the Android API level. They are serialized with Gson.
 */
package com.telberia.cloud.model.requests;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;

@Keep
public class SmartphoneRegister extends DataRequest {
    @Keep
    private String sdk, device, os;

    public SmartphoneRegister() {
        sdk = "1.1.4";
        device = getDeviceName();
        os = "Android " + Build.VERSION.SDK_INT;
    }

    /**
     * Uppercases the first letter after the start or after whitespace. For example, "my phone 2"
     * gives "My Phone 2". Non-letters do not clear the flag, so "2nd" gives "2Nd".
     */
    private String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder capitalizedText = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                capitalizedText.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            capitalizedText.append(c);
        }
        return capitalizedText.toString();
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is not repeated when the model already begins with it. The check is
        // case-sensitive, so a model starting with a different-case manufacturer still gets the
        // prefix.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String getDevice() {
        return device;
    }

    public String getOs() {
        return os;
    }

    public String getSdk() {
        return sdk;
    }

    @Override
    public String toJson() {
        GsonBuilder mapper = new GsonBuilder();
        return mapper.create().toJsonTree(this).getAsJsonObject().toString();
    }
}
