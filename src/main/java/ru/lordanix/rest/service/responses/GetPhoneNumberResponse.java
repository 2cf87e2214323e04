/*
 * Gson binding for a reply carrying a phone number and a numeric verification code.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

public class GetPhoneNumberResponse {

  @SerializedName("number")
  public String phoneNumber;
  @SerializedName("verification_code")
  public int verificationCode;
}
