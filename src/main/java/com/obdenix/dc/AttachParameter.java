/*
 * Parses the optional per-event fields partition, server and role_id from a JSON object text into
 * a plain holder with getters. objectFromJson is the only code that fills it, since the fields are
 * private, have no setters and the implicit constructor sets nothing.
 */
package com.obdenix.dc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional fields of an event, as {"partition":"1","server":"2","role_id":"3"}.
 */
public class AttachParameter {
    private String partition;
    private String server;
    private String role_id;

    public static AttachParameter objectFromJson(String json) throws JSONException {
        // Null or empty text means no attach fields and gives null rather than an empty holder;
        // malformed text, or a JSON array such as [1], makes the JSONObject constructor throw
        // JSONException.
        if (json == null || json.equals("")) {
            return null;
        }
        JSONObject obj = new JSONObject(json);
        AttachParameter attachParam = new AttachParameter();
        // A field missing from the JSON stays null, as with {"server":"s2"}, whose partition and
        // role_id come out null.
        attachParam.partition = obj.optString("partition", null);
        attachParam.server = obj.optString("server", null);
        attachParam.role_id = obj.optString("role_id", null);
        return attachParam;
    }

    public String getPartition() {
        return partition;
    }

    public String getServer() {
        return server;
    }

    public String getRole_id() {
        return role_id;
    }
}
