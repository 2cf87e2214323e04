/*
 * Gson binding for the code-verification reply: a nested Session object plus the user's profile
 * fields, which here include locale but not admin or last_request_at.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

import ru.lordanix.rest.model.Session;

public class VerifyCodeResponse {

  @SerializedName("session")
  public Session session;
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
  @SerializedName("locale")
  public String locale;
  /**
   * The translate_locale key is read into translationLocale, not translateLocale as in the other
   * responses.
   */
  @SerializedName("translate_locale")
  public String translationLocale;
  @SerializedName("status")
  public String status;
  @SerializedName("privacy_status")
  public int privacyStatus;
  @SerializedName("privacy_last_seen")
  public int privacyLastSeen;
  @SerializedName("privacy_avatar")
  public int privacyAvatar;
}
