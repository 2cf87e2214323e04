package ru.lordanix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lordanix.utils.parcelable.ParcelableUtils;

@RunWith(RobolectricTestRunner.class)
public class ShareContactTest {
    @Test
    public void parcelKeepsNullStrings() {
        ShareContact contact = new ShareContact();
        contact.userName = "Anna";
        contact.phoneLabel = "Mobile";

        ShareContact back = ParcelableUtils.unmarshall(ParcelableUtils.marshall(contact), ShareContact.CREATOR);
        assertEquals("Anna", back.userName);
        assertNull(back.phoneNumber);
        assertEquals("Mobile", back.phoneLabel);
        assertNull(back.avatarId);
    }
}
