/*
 * Holds a login token, license expiration and board ids. fromString extracts these from a sign-in
 * response. toJson and fromJson round-trip the object through Gson for storage. The domain is
 * never set by parsing and is only assigned through setDomain.
 */
package com.telberia.cloud.model;

import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class License {
    private String domain;
    /**
     * A defensive copy is made of the given list, so later changes to the caller's list do not
     * affect this license.
     */
    private List<String> boardIds = new ArrayList<>();
    private Date expiration;
    private String loginToken;

    public License(List<String> boardIds, Date expiration, String loginToken) {
        this.boardIds.addAll(boardIds);
        this.expiration = expiration;
        this.loginToken = loginToken;
    }

    /**
     * An empty string gives null. A null argument throws, because equals is called on it.
     */
    public static License fromJson(String content) {
        if (content.equals(""))
            return null;
        GsonBuilder mapper = new GsonBuilder();
        return mapper.create().fromJson(content, License.class);
    }

    /**
     * Reads accessToken.id, user.license.boardIds and user.license.endValidity. Any missing key,
     * wrong type or bad date makes it return null.
     */
    public static License fromString(String content) {
        try {
            JSONObject mainJson = new JSONObject(content);
            JSONObject accessToken = mainJson.getJSONObject("accessToken");
            String loginToken = accessToken.getString("id");

            JSONObject user = mainJson.getJSONObject("user");
            JSONObject license = user.getJSONObject("license");
            JSONArray array = license.getJSONArray("boardIds");
            List<String> boardIds = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                boardIds.add(array.getString(i));
            }

            String dateString = license.getString("endValidity");
            // The trailing Z is matched as a literal character. The time is therefore read in the
            // formatter's default time zone.
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE);
            Date expiration = date.parse(dateString);
            return new License(boardIds, expiration, loginToken);
        } catch (JSONException | ParseException e) {
            Log.e("License", "Exception " + e.getMessage());
        }
        return null;
    }

    /**
     * Gson skips null fields by default, so an unset domain is left out of the output.
     */
    public String toJson() {
        GsonBuilder mapper = new GsonBuilder();
        return mapper.create().toJson(this);
    }

    @Override
    public String toString() {
        return "token: " + loginToken + "\n" +
                "expiration: " + expiration + "\n" +
                "boardIds: " + boardIds;
    }

    public List<String> getBoardIds() {
        return boardIds;
    }

    public String getDomain() {
        return domain;
    }

    public Date getExpiration() {
        return expiration;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
