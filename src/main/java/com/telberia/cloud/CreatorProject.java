package com.telberia.cloud;

import android.util.Log;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class CreatorProject implements Serializable, Comparable <CreatorProject> {
    private String id;
    private String name;
    private int triggerIndex;
    private Date lastModifiedDate;
    private String imageUrl;
    private boolean loop;
    private int index;

    /**
     * The trailing Z is matched as a literal character and no time zone is set, so times are read
     * and written in the default time zone. The same instance is shared by all parsing and
     * formatting in this package.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Only instantiable from within this package
     */
    CreatorProject() {
    }

    /**
     * Creates a looping project whose index is not set (-1)
     *
     * @param lastModifiedDate the date string in the format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public CreatorProject(String id, String name, int triggerIndex, String lastModifiedDate,
                          String imageUrl) {
        this.id = id;
        this.name = name;
        this.triggerIndex = triggerIndex;
        try {
            // If parsing fails, the date stays null.
            this.lastModifiedDate = format.parse(lastModifiedDate);
        } catch (ParseException e) {
            Log.e("CreatorProject", "Error while parsing cloud date in constructor");
        }
        this.imageUrl = imageUrl;
        this.loop = true;
        this.index = -1;
    }

    /**
     * String to CreatorProject
     *
     * @param jsonObject String to be parsed
     * @return a CreatorProject object
     */
    public static CreatorProject toObject(String jsonObject) {
        // Parsing stops at the first missing or bad field, and the fields after it keep their
        // defaults (null, 0, false). A partly filled object is returned, never null. loop is never
        // read here, so it is always false, unlike in the public constructors.
        CreatorProject creatorProject = new CreatorProject();
        try {
            JSONObject obj = new JSONObject(jsonObject);
            creatorProject.id = obj.getString("id");
            // Only name and imageUrl are optional, and they become "" when absent. A missing id,
            // triggerIndex, lastModifiedDate or index ends parsing.
            creatorProject.name = obj.optString("name");
            creatorProject.triggerIndex = obj.getInt("triggerIndex");
            creatorProject.lastModifiedDate = format.parse(obj.getString("lastModifiedDate"));
            creatorProject.imageUrl = obj.optString("imageUrl");
            creatorProject.index = obj.getInt("index");
        } catch (JSONException | ParseException err) {
            Log.e("CreatorProject", "" + err.getMessage());
        }
        return creatorProject;
    }

    /**
     * Creates a project modified now, with an empty image url and no index set (-1)
     */
    public CreatorProject(String id, String name, int triggerIndex, boolean loop) {
        this.id = id;
        this.name = name;
        this.triggerIndex = triggerIndex;
        this.lastModifiedDate = new Date();
        this.imageUrl = "";
        this.loop = loop;
        this.index = -1;
    }

    @Override
    public int compareTo(CreatorProject o) {
        // Ordering uses index alone, so unset projects (-1) sort before indexed ones. Two projects
        // with different ids but equal index compare as 0.
        return Integer.compare(this.index, o.getIndex());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreatorProject project = (CreatorProject) o;
        // Equality rests on id alone, so this object's id must be set. hashCode below follows the
        // same rule.
        return id.equals(project.id);
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the last modified date in the correct format to be parsed by the cloud
     *
     * @return the last modified date as String, or null when the date is not set
     */
    String getLastModifiedDateAsString() {
        return this.lastModifiedDate == null ? null : format.format(this.lastModifiedDate);
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public boolean getLoop() {
        return loop;
    }

    public String getName() {
        return name;
    }

    public int getTriggerIndex() {
        return triggerIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    void setId(String id) {
        this.id = id;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Parses and sets the last modified date; the date stays unchanged if parsing fails
     *
     * @param lastModifiedDate the date string in the correct format (yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     */
    void setLastModifiedDate(String lastModifiedDate) {
        try {
            this.lastModifiedDate = format.parse(lastModifiedDate);
        } catch (ParseException e) {
            Log.e("CreatorProject", "Error while parsing cloud date");
        }
    }

    void setLoop(boolean loop) {
        this.loop = loop;
    }

    void setName(String name) {
        this.name = name;
    }

    public void setTriggerIndex(int triggerIndex) {
        this.triggerIndex = triggerIndex;
    }

    /**
     * CreatorProject to JsonString
     *
     * @return String parsed from CreatorProject instance, or null on error
     */
    public String toJson() {
        // loop is not written, so a project read back through toObject has loop false.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("name", this.name);
            obj.put("triggerIndex", this.triggerIndex);
            // A project without a date is written without it, as CreatorProjectUtil.toJsonArray does.
            obj.put("lastModifiedDate", getLastModifiedDateAsString());
            obj.put("imageUrl", this.imageUrl);
            obj.put("index", this.index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj.toString();
    }

    @Override
    public String toString() {
        return "CreatorProject{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", " +
                "triggerIndex=" + triggerIndex + ", lastModifiedDate=" + lastModifiedDate + ", " +
                "imageUrl='" + imageUrl + '\'' + ", index='" + index + "'}";
    }
}
