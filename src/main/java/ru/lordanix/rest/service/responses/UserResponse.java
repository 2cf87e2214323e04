/*
 * Gson binding for one user account as the server returns it, with the same keys as the nested
 * User in DetectContactsResponse; the id key is read into userId.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserResponse {

  @SerializedName("id")
  public int userId;
  @SerializedName("avatar_id")
  public String avatarId;
  @SerializedName("username")
  public String userName;
  @SerializedName("phone_number")
  public String phoneNumber;
  @SerializedName("quickblox_id")
  public int quickbloxId;
  @SerializedName("admin")
  public boolean isAdmin;
  @SerializedName("status")
  public String status;
  @SerializedName("translate_locale")
  public String translateLocale;
  /**
   * The three privacy fields are plain ints taken as sent.
   */
  @SerializedName("privacy_status")
  public int privacyStatus;
  @SerializedName("privacy_last_seen")
  public int privacyLastSeen;
  @SerializedName("privacy_avatar")
  public int privacyAvatar;
  /**
   * Parsed into a Date by the Gson instance's date handling, so the wire format must be one that
   * instance can read.
   */
  @SerializedName("last_request_at")
  public Date lastRequestAt;
}
