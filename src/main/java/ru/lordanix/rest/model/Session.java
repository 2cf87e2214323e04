/*
 * Gson model of a device session, holding its key, push device token and platform name.
 */
package ru.lordanix.rest.model;

import com.google.gson.annotations.SerializedName;

public class Session {
    @SerializedName("key")
    public String key;
    @SerializedName("device_token")
    public String deviceToken;
    @SerializedName("platform")
    public String platform;
}
