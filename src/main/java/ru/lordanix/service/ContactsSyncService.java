/*
 * Background job that reads the device address-book contacts that have phone numbers and turns
 * each distinct number of home, mobile, work or other type into a ContactDetect. It wraps the list
 * as a contacts object and posts it to the detect-contacts endpoint. On a non-null reply the
 * result is saved to UserCache and an ACTION_CONTACT_SYNCED local broadcast is sent. An empty
 * list, a Retrofit error or a null reply end the job without either. IntentService runs the work
 * on a worker thread, so the blocking queries and the network call stay off the main thread.
 */
package ru.lordanix.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;

import ru.lordanix.cache.UserCache;
import ru.lordanix.model.User;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.model.ContactDetect;
import ru.lordanix.rest.service.responses.DetectContactsResponse;
import ru.lordanix.rest.service.utils.TypedJsonString;

public class ContactsSyncService extends IntentService {

  private static final String TAG = ContactsSyncService.class.getSimpleName();

  /**
   * Action string of the LocalBroadcastManager broadcast sent once results are cached.
   */
  public static final String ACTION_CONTACT_SYNCED = "contacts_synced";

  /**
   * The system instantiates services through a no-arg constructor; this one names the worker
   * thread.
   */
  public ContactsSyncService() {
    super("sync_service");
  }

  public ContactsSyncService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    List<ContactDetect> contacts = new ArrayList<>();
    ContentResolver cr = getApplicationContext().getContentResolver();
    Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
        null, null, null);

    // With no contacts the loop is skipped and only the cursor is closed.
    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // HAS_PHONE_NUMBER is read as a string and parsed; only contacts with a nonzero value run
        // the per-contact phone query.
        int has_phone_number = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
        if (has_phone_number > 0) {
          // Selects this contact's phone rows by CONTACT_ID, passing the id as a bound argument.
          Cursor phones_cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              null,
              ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
              new String[]{id}, null);
          // Raw numbers already added for this contact, so one number stored twice is sent once;
          // the check uses the number before spaces and dashes are stripped, so "555 1234" and
          // "5551234" both pass.
          Set<String> contactNumbers = new HashSet<>();
          while (phones_cursor.moveToNext()) {
            int type = phones_cursor.getInt(phones_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String phone = phones_cursor.getString(phones_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!contactNumbers.contains(phone)) {
              String phoneType = null;
              switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                  phoneType = User.PhoneLabel.HOME.getLabelValue();
                  break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                  phoneType = User.PhoneLabel.MOBILE.getLabelValue();
                  break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                  phoneType = User.PhoneLabel.WORK.getLabelValue();
                  break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                  phoneType = User.PhoneLabel.OTHER.getLabelValue();
                  break;
                // Custom and any other types map to null, the row is dropped and its number is not
                // recorded, so a later row with the same number and a known type can still be
                // added.
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                default:
                  phoneType = null;
                  break;
              }

              if (phoneType != null) {
                ContactDetect details = new ContactDetect();
                details.userName = name;
                details.phoneLabel = phoneType;
                details.phoneNumber = removeSpaces(phone);
                contacts.add(details);
                contactNumbers.add(phone);
              }
            }
          }
          phones_cursor.close();
        }
      }
    }
    cursor.close();
    if (contacts.size() != 0) {
      StringBuilder sb = new StringBuilder();
      // Gson writes the array straight into the builder between a hand-built prefix and the
      // closing brace, giving { "contacts" : [...]}.
      sb.append("{ " + '"' + "contacts" + '"' + " : ");
      new Gson().toJson(contacts, sb);
      sb.append("}");
      DetectContactsResponse result = null;
      // Network errors are swallowed; result stays null and nothing is cached or broadcast.
      try {
        result = RestClient.getApiService().detectContacts(new TypedJsonString(sb.toString()));
      } catch (RetrofitError ignored) {
      }
      if (result != null) {
        UserCache.getInstance().saveUserList(result);
        Intent newIntent = new Intent(ACTION_CONTACT_SYNCED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
      }
    }
  }

  /**
   * Strips every space and hyphen, e.g. "+1 555-123-4567" becomes "+15551234567"; other characters
   * such as parentheses stay.
   */
  private String removeSpaces(String src) {
    return src.replaceAll(" ", "").replace("-", "");
  }
}
