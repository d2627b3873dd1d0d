package in.drasanix.exportcontactstoexcel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import java.util.ArrayList;

public class ContactHelper {

    /**
     * Adds the contact to the phone's contacts in one batch: a raw contact, then a data row for its
     * name, email, address (the city) and each mobile. A null or empty field adds no row, and a
     * contact with no field at all adds nothing. Returns whether the contact was added.
     */
    public static boolean insertContact(ContentResolver contentResolver, ContactBean contact) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // This insert must stay at index 0: every data row's back reference 0 takes its raw
        // contact id from this result. A null account type and name make a local contact tied to
        // no account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        addData(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, contact.name);
        addData(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, contact.email);
        addData(ops, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, contact.city);
        // contact.mobile must not be null. Any null or empty slot adds no phone row.
        for (String mobile : contact.mobile) {
            addData(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobile);
        }
        // Only the raw contact is queued, so every field was empty. Nothing is sent to the
        // provider.
        if (ops.size() == 1) return false;
        try {
            // A failure of any operation in the batch is logged and reported as false, never
            // thrown.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            Log.e("ContactHelper", "insert failed", e);
            return false;
        }
    }

    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value) {
        // Only null and "" are dropped. A blank such as " " still adds a row.
        if (value == null || value.isEmpty()) return;
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                .withValue(column, value)
                .build());
    }
}
