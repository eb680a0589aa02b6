/*
 * Contract for models that write themselves to and restore themselves from JSON.
 */
package ru.cyvino.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface Serializable {

    JSONObject serialize() throws JSONException;

    void deserialize(JSONObject object) throws JSONException;
}
