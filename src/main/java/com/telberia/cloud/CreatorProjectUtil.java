package com.telberia.cloud;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class CreatorProjectUtil {

    /**
     * Converts a json String to the corresponding CreatorProject ArrayList note: the loop parameter
     * of the projects will be set to true by default
     *
     * @param jsonString the string to be parsed
     * @return the list of creator Projects
     */
    public static ArrayList<CreatorProject> fromJsonToArrayList(String jsonString) {
        // Entries parsed before a malformed one are kept. The first bad entry ends the loop, and
        // the partial list is returned.
        ArrayList<CreatorProject> creatorProjectArrayList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                CreatorProject project = new CreatorProject();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // id, name and modifiedAt are required. triggerIndex and index default to 0 and
                // imageUrl to "", so a missing index here becomes 0 rather than -1.
                project.setId(jsonObject.getString("id"));
                project.setName(jsonObject.getString("name"));
                // The key is "modifiedAt", not the "lastModifiedDate" used by
                // CreatorProject.toJson. An unparsable date leaves the date null but keeps the
                // entry.
                project.setLastModifiedDate(jsonObject.getString("modifiedAt"));
                project.setTriggerIndex(jsonObject.optInt("triggerIndex"));
                project.setImageUrl(jsonObject.optString("imageUrl"));
                // Any loop value in the input is ignored.
                project.setLoop(true);
                project.setIndex(jsonObject.optInt("index"));
                creatorProjectArrayList.add(project);
            }
        } catch (JSONException e) {
            Log.e("CreatorProjectUtil", "Error parsing json " + e.getMessage());
        }
        return creatorProjectArrayList;
    }

    /**
     * Converts an ArrayList into a JSONArray (array of JSONObjects)
     *
     * @param projects the ArrayList to be parsed
     * @return the JSONArray corresponding to the ArrayList
     */
    public static JSONArray toJsonArray(ArrayList<CreatorProject> projects) {
        JSONArray arr = new JSONArray();
        for (CreatorProject project : projects) {
            // A project that fails to serialize is skipped, and the rest are still added.
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", project.getId());
                obj.put("name", project.getName());
                obj.put("triggerIndex", project.getTriggerIndex());
                obj.put("modifiedAt", project.getLastModifiedDateAsString());
                obj.put("imageUrl", project.getImageUrl());
                obj.put("loop", project.getLoop());
                obj.put("index", project.getIndex());
                arr.put(obj);
            } catch (JSONException e) {
                Log.e("CreatorProjectUtil", "Error parsing json to array " + e.getMessage());
            }
        }
        return arr;
    }
}
