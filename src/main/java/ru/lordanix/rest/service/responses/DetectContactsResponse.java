/*
 * Gson binding for the contact-detection reply: a list of Contact entries, each with the sent
 * name, number and label, flags for whether the number matched an account and whether the match is
 * mutual, and the matched account in a nested User.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

// root JSON node: {"contacts": [...]}
public class DetectContactsResponse {

  /**
   * Mirrors UserResponse field by field under the same JSON keys.
   */
  public static class User {
    @SerializedName("id")
    public int id;
    @SerializedName("avatar_id")
    public String avatarId;
    @SerializedName("username")
    public String userName;
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("quickblox_id")
    public int quickBloxId;
    @SerializedName("admin")
    public boolean isAdmin;
    @SerializedName("status")
    public String status;
    @SerializedName("translate_locale")
    public String translateLocale;
    @SerializedName("privacy_status")
    public int privacyStatus;
    @SerializedName("privacy_last_seen")
    public int privacyLastSeen;
    @SerializedName("privacy_avatar")
    public int privacyAvatar;
    @SerializedName("last_request_at")
    public Date lastRequestAt;
  }

  public static class Contact {
    @SerializedName("username")
    public String userName;
    /**
     * The key is plural but is bound to one String, so Gson reads a JSON string here, not an
     * array.
     */
    @SerializedName("phone_numbers")
    public String phoneNumber;
    @SerializedName("phone_label")
    public String phoneLabel;
    @SerializedName("exists")
    public boolean isExists;
    @SerializedName("mutual")
    public boolean isMutual;
    /**
     * The matched account's details, held in the nested User type above.
     */
    @SerializedName("user")
    public User user;
  }

  @SerializedName("contacts")
  public List<Contact> contacts;
}
