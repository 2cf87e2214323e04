/*
 * Builds one ContentProvider batch that inserts a raw contact and its data rows and applies them
 * together. The rows are the name, an optional company, a mobile number and an optional JPEG
 * photo. Each data row points at the raw contact through a back reference to operation 0, so it
 * gets the id that the batch assigns. Any exception from the batch is reported as false.
 */
package ru.lordanix.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Writes contacts to the device's address book.
 */
public class ContactUtils {

    /**
     * Creates a device contact with a mobile number and, when a path is given, a photo.
     *
     * @return false when the contact could not be written.
     */
    public static boolean createContact(Context context, String name, String surname, String company, String phone, String photoPath) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 is the raw contact, with null account type and name. Every back reference
        // below points at index 0, so this insert must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name row stores the given and family names as passed; null values are not filtered.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, surname)
                .build());
        // The company row is added only when company is neither null nor empty.
        if (!TextUtils.isEmpty(company)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .build());
        }
        // The phone row is always added, typed as mobile, even when phone is null or empty.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // The photo row is added only when a path is given and the file decodes. A file that can't
        // be decoded is skipped, and the contact is still written without a photo.
        if (photoPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 90 whatever format the file had, and
                // the bytes are stored in the row.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, out.toByteArray())
                        .build());
            }
        }
        try {
            // Applies all operations in one call. Any exception thrown here becomes false.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
