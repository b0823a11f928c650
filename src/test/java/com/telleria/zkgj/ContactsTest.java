/*
 * Checks the contacts bridge. Without READ_CONTACTS, getContact asks for permission with request
 * code 1. With the permission, a fake provider under the contacts authority feeds two rows that
 * reach the page as a JSON array of username, phone and index letter, in provider order. The reply
 * comes back asynchronously, so that test polls with waitFor. firstPinYinLetter covers the
 * index-letter rule directly.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telleria.zkgj.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTestBase {

    // the phone's contacts, served under ContactsContract's authority
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Built on the caller's projection so that the columns come in the order the query
            // asked for, since Utils reads them by position.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] people = {{"张三", "13800000001"}, {"Alice", "+1 555 0100"}};
            for (String[] person : people) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The number column gets the phone and every other column gets the name, so
                    // any projection is answered.
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? person[1] : person[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void getContactAsksForPermissionFirst() {
        launch();
        bridge().getContact();
        idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void getContactSendsEveryContactWithItsLetter() throws InterruptedException {
        // The provider is registered and the permission granted before launch, so the contacts
        // query reaches this provider.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        bridge().getContact();
        String expected = "javascript:window.penkSDk.getContact.onSuccess('["
                + "{\"username\":\"张三\",\"phone\":\"13800000001\",\"charCode\":\"Z\"},"
                + "{\"username\":\"Alice\",\"phone\":\"+1 555 0100\",\"charCode\":\"A\"}]')";
        // Polls up to 500 times, 10 ms apart, until the getContact reply is the last loaded URL.
        waitFor(() -> lastUrl().startsWith("javascript:window.penkSDk.getContact"));
        assertEquals(expected, lastUrl());
    }

    @Test
    public void firstPinYinLetter() {
        assertEquals("Z", Utils.getFirstPinYin("张三"));
        assertEquals("A", Utils.getFirstPinYin("alice"));
        // é is not an ASCII letter and has no Chinese reading, so it falls to #.
        assertEquals("#", Utils.getFirstPinYin("é"));
        assertEquals("#", Utils.getFirstPinYin(null));
    }
}
