package com.huawei.hicarsdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bluetooth data with a type and a content, serialized as json.
 */
public class BtData {
    /**
     * bluetooth content data max length .
     */
    public static final int MAX_DATA_BUF_SIZE = 1024;
    /**
     * bluetooth content data show start page command.
     */
    public static final String SHOW_START_PAGE_CMD = "showStartPage";
    /**
     * bluetooth content data invalid  type.
     */
    public static final int INVALID_TYPE = -1;
    /**
     * bluetooth content data command type.
     */
    public static final int CMD_TYPE = 1;
    /**
     * the car version request type.
     */
    public static final int VERSION_TYPE = 2;
    /**
     * bluetooth content data data type key.
     */
    public static final String KEY_DATA_TYPE = "dataType";
    /**
     * bluetooth content data data content key.
     */
    public static final String KEY_DATA_CONTENT = "dataContent";
    /**
     * log TAG.
     */
    private static final String TAG = "BtData ";
    /**
     * bluetooth content data data type.
     */
    private int mDataType;
    /**
     * bluetooth content data content data payload.
     */
    private String mContent;

    /**
     * Null and empty content are both stored as "", so the JSON always carries a string
     * dataContent and never a null.
     */
    public BtData(int dataType, String content) {
        if (content == null || TextUtils.isEmpty(content)) {
            mContent = "";
        } else {
            mContent = content;
        }
        mDataType = dataType;
    }

    /**
     * trans bluetooth content data content to json format.
     * @return the json data.
     */
    public String toJsonString() {
        // Produces an object with the keys dataType and dataContent, e.g. dataType 1 with content
        // "showStartPage".
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(KEY_DATA_TYPE, mDataType);
            jsonData.put(KEY_DATA_CONTENT, mContent);
            return jsonData.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Json exception");
            // An empty string means serialization failed, and callers must treat it as "nothing to
            // send".
            return "";
        }
    }
}
