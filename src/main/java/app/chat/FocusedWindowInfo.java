/*
 * Keeps a list of window names plus an optional main and picture-in-picture window. It converts
 * this to and from JSON shaped like {"wf":{"list":[{"n":name,"main":true}]}}. updateFromJson
 * rebuilds the fields from incoming text, and skips the work when the text matches the last text
 * kept in rawJson. toJson produces the same shape, or null when there are no windows. publish
 * merges the caller's "wf" object with a "yt" object read from the player's cached JSON, and sends
 * the result as a channel mode through AppContext.
 */
package app.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusedWindowInfo {
    public String        rawJson        = "";
    public List<String>  windowNames    = new ArrayList<>();
    public String        pipWindow      = "";
    public String        mainWindow     = "";
    public boolean       enabled        = true;

    /**
     * Sends '+C' with the content, or '-C' with an empty message when nothing is left. A null
     * input still yields '+C' when a yt object was found, so null plus cached {"yt":{...}} sends
     * {"yt":{...}}.
     */
    public void publish(String contentJsonString) {
        JSONObject jsonObj = new JSONObject();

        try {
            // Any failure reading the cached player text leaves yt out without affecting the rest.
            // That includes null-free text that lacks a 'yt' object.
            String cachedJson = AppContext.instance.youtubePlayer.playlistId;
            if (null != cachedJson) {
                JSONObject ytJsonObj = new JSONObject(cachedJson);
                jsonObj.put("yt", ytJsonObj.getJSONObject("yt"));
            }
        }
        catch (Exception err) {
        }

        if (null != contentJsonString) {
            try {
                JSONObject wfJsonObj = new JSONObject(contentJsonString);
                jsonObj.put("wf", wfJsonObj.getJSONObject("wf"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The input is replaced only when something was extracted. Text that is not JSON, or has
        // no 'wf' object, passes through unchanged when no yt was found.
        if (jsonObj.has("yt") || jsonObj.has("wf")) {
            contentJsonString = jsonObj.toString();
        }

        String msgCode = "+C", message = "";

        if (null == contentJsonString) {
            msgCode = "-C";
        }
        else {
            message = contentJsonString;
        }

        AppContext.instance.setChannelMode(AppContext.instance.channelId, msgCode, message);
    }

    /**
     * Returns null when windowNames is empty or building the JSON fails. Names are matched to main
     * and pip ignoring case, and main is tested first, so a name equal to both gets only
     * "main":true. For example, names [A,B] with mainWindow 'a' and pipWindow 'B' give
     * {"wf":{"list":[{"n":"A","main":true},{"n":"B","pip":true}]}}.
     */
    public String toJson() {
        JSONObject jsonObj = null;
        JSONObject wfJsonObj = null;
        JSONArray arrayJsonObj = null;

        if (!this.windowNames.isEmpty()) {
            try {
                wfJsonObj = new JSONObject();
                arrayJsonObj = new JSONArray();
                for (String windowName : this.windowNames) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("n", windowName);

                    if (!this.mainWindow.isEmpty() && this.mainWindow.equalsIgnoreCase(windowName)) {
                        itemObj.put("main", true);
                    }
                    else if (!this.pipWindow.isEmpty() && this.pipWindow.equalsIgnoreCase(windowName)) {
                        itemObj.put("pip", true);
                    }

                    arrayJsonObj.put(itemObj);
                }
                wfJsonObj.put("list", arrayJsonObj);

                jsonObj = new JSONObject();
                jsonObj.put("wf", wfJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return jsonObj.toString();
        }

        return null;
    }

    public void updateFromJson(String contentJsonString) {
        // The update runs unless the old and new text are both null, or the new text equals
        // rawJson ignoring case. rawJson starts as "", so the first non-empty text always triggers
        // a rebuild.
        if (!(null == this.rawJson && null == contentJsonString || null != this.rawJson && this.rawJson.equalsIgnoreCase(contentJsonString))) {
            if (AppContext.debugEnabled) {
                Log.d("WINDOWFOCUSLOG", "updateMode: " + contentJsonString);
            }

            // The derived fields are reset before parsing. A null or unparseable input therefore
            // leaves an empty list and empty main and pip names, while rawJson still records the
            // new text.
            this.rawJson = contentJsonString;
            this.windowNames.clear();
            this.pipWindow = "";
            this.mainWindow = "";

            JSONObject jsonObj = null;
            if (null != contentJsonString) {
                try {
                    jsonObj = new JSONObject(contentJsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (null != jsonObj) {
                    JSONObject wfObj = jsonObj.optJSONObject("wf");
                    if (null != wfObj) {
                        JSONArray listArray = wfObj.optJSONArray("list");
                        if (null != listArray) {
                            JSONObject windowObj;
                            for (int i = 0; i < listArray.length(); i++) {
                                windowObj = listArray.optJSONObject(i);
                                if (null != windowObj) {
                                    // Entries that are not objects, or that have no 'n' value, are
                                    // skipped. Within one entry main wins over pip. A later entry
                                    // flagged main or pip overrides an earlier one.
                                    String windowName = windowObj.optString("n", null);
                                    if (null != windowName) {
                                        this.windowNames.add(windowName);

                                        if (windowObj.optBoolean("main", false)) {
                                            this.mainWindow = windowName;
                                        } else if (windowObj.optBoolean("pip", false)) {
                                            this.pipWindow = windowName;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

    }
}
