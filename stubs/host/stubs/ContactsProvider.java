/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in an in-memory SQLite database, with only what the app
 * calls - inserts of raw contacts and data rows, queries of contacts, phones, emails and data, and
 * each contact's vCard, written by ez-vcard.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, CONTACTS = 5, VCARD = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", VCARD);
    }

    /** Data rows with the contact they belong to; here each raw contact is one contact. */
    private static final String DATA_SQL = "SELECT *, raw_contact_id AS contact_id FROM data";
    /** Takes the name and phone mimetypes as its two parameters. */
    private static final String CONTACTS_SQL = "SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup,"
            + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = ?) AS display_name,"
            + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = ?) AS has_phone_number"
            + " FROM raw_contacts r";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) columns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                // Each raw contact counts as a contact of its own, and its lookup key is just its
                // id as text. The real provider joins raw contacts into contacts and gives them
                // opaque lookup keys.
                table = CONTACTS_SQL;
                args.add(StructuredName.CONTENT_ITEM_TYPE);
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            case PHONES:
                table = DATA_SQL + " WHERE mimetype = ?";
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                table = DATA_SQL + " WHERE mimetype = ?";
                args.add(Email.CONTENT_ITEM_TYPE);
                break;
            case DATA:
                table = DATA_SQL;
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("(" + table + ")");
        return builder.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA) throw new IllegalArgumentException("Unknown uri " + uri);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(match == DATA ? "data" : "raw_contacts", "_id", values));
    }

    /** The vCard of the contact whose lookup key ends the uri. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != VCARD) throw new FileNotFoundException(uri.toString());
        VCard vcard = new VCard();
        try (Cursor cursor = db.rawQuery("SELECT mimetype, data1, data4, data7, data8, data9, data10 FROM data WHERE raw_contact_id = ?",
                new String[]{uri.getLastPathSegment()})) {
            while (cursor.moveToNext()) {
                String mimetype = cursor.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    vcard.setFormattedName(cursor.getString(1));
                    ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
                    // The whole display name goes into the given name. The real provider fills the
                    // name parts from their own columns.
                    name.setGiven(cursor.getString(1));
                    vcard.setStructuredName(name);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Every number is written as CELL whatever its type, while the real provider's
                    // vCards follow each number's stored type.
                    vcard.addTelephoneNumber(cursor.getString(1), TelephoneType.CELL);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    vcard.addEmail(cursor.getString(1));
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    Address address = new Address();
                    address.setStreetAddress(cursor.getString(2));
                    address.setLocality(cursor.getString(3));
                    address.setRegion(cursor.getString(4));
                    address.setPostalCode(cursor.getString(5));
                    address.setCountry(cursor.getString(6));
                    vcard.addAddress(address);
                }
            }
        }
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go().getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri, unlike the real provider, which returns a MIME type for its contacts
        // and data uris.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes here, and updates below, always throw, while the real provider carries them out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
