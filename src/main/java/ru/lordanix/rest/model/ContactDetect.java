/*
 * Gson model for one detected contact; each field maps to the JSON key given in its
 * SerializedName.
 */
package ru.lordanix.rest.model;

import com.google.gson.annotations.SerializedName;

public class ContactDetect {
    @SerializedName("username")
    public String userName;
    @SerializedName("phone_numbers")
    public String phoneNumber;
    @SerializedName("phone_label")
    public String phoneLabel;
}
