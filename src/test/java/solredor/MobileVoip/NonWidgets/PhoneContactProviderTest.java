/*
 * Tests PhoneContactProvider's column names, type labels, photo loading and change observer
 * against a ContentProvider registered under the contacts authority. That provider answers a query
 * on the phone content URI with one row for contact 1, Alice. It answers any other URI whose path
 * has a "1" segment with the photo bytes, and openFile serves the same bytes from a temp file only
 * for such URIs. Setup encodes a 64 by 32 PNG into the shared static photo before registering the
 * provider, so every photo test reads a real image.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.Started;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PhoneContactProvider against a contacts provider registered as the phone has one: contact 1,
 * Alice, has a photo; contact 2 has none.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactProviderTest
{
    public static class Contacts extends ContentProvider
    {
        /**
         * Static so that setup can fill it before Robolectric creates the provider instance
         * itself.
         */
        static byte[] photo;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Columns follow the caller's projection; add(column, value) on a row fills only
            // columns named in that projection and ignores the rest.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                rows.newRow().add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 1).add(ContactsContract.Contacts.DISPLAY_NAME, "Alice")
                        .add(ContactsContract.CommonDataKinds.Phone.NUMBER, "020 123 4567").add(ContactsContract.Contacts.STARRED, 1)
                        .add(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            else if (uri.getPathSegments().contains("1"))
                rows.addRow(new Object[] { photo });
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Only contact 1 has a photo file; any other id gets FileNotFoundException.
            if (!uri.getPathSegments().contains("1"))
                throw new FileNotFoundException(uri.toString());
            try
            {
                File file = File.createTempFile("photo", ".png");
                new FileOutputStream(file).write(photo);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    private Context context;
    private PhoneContactProvider provider;

    @Before
    public void start()
    {
        context = Started.app();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 64 by 32, not 256 square, so the scaling test can show that the provider
        // resized it.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Contacts.photo = png.toByteArray();
        // Registering under ContactsContract.AUTHORITY sends the resolver's queries for contacts
        // URIs to Contacts above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        provider = new PhoneContactProvider();
        provider.setContext(context);
    }

    @Test
    public void itsColumnsReadThePhoneRowsOfTheContactsProvider()
    {
        // The projection is built from the provider's own column getters, so the query checks that
        // they name columns the phone rows hold; the indexes read below follow this array's order.
        String[] columns = { provider.getContactIdColumn(), provider.getDisplayNameColumn(), provider.getDataColumn(),
                provider.getStarredColumn(), provider.getTypeColumn(), provider.getLabelColumn() };
        try (Cursor rows = context.getContentResolver().query(provider.getContentUri(), columns, null, null, null))
        {
            assertTrue(rows.moveToFirst());
            assertEquals("Alice", rows.getString(1));
            assertEquals("020 123 4567", rows.getString(2));
            assertEquals(1, rows.getInt(3));
            // TYPE_WORK maps to "Work" through the context's resources.
            assertEquals("Work", provider.getTypeLabel(rows.getInt(4), context));
            assertTrue(provider.isDefaultType(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM));
        }
    }

    @Test
    public void aLabelThatCannotBeReadIsUnspecified()
    {
        // A wrapper whose first getResources call throws NotFoundException and whose later calls
        // succeed, so getTypeLabel must answer "Unspecified" when the label lookup fails.
        Context labelsFailOnce = new ContextWrapper(context)
        {
            private boolean failed = false;

            @Override
            public Resources getResources()
            {
                // The assignment inside the condition sets failed during the first call, so only
                // that call throws.
                if (!failed && (failed = true))
                    throw new Resources.NotFoundException("labels");
                return super.getResources();
            }
        };
        assertEquals("Unspecified", provider.getTypeLabel(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, labelsFailOnce));
    }

    @Test
    public void photosOfContactsThatHaveOne()
    {
        assertNotNull(provider.loadPhoto("1"));
        Bitmap scaled = provider.loadScaledPhoto("1");
        // The 64 by 32 photo comes back scaled to 256 by 256.
        assertEquals(256, scaled.getWidth());
        assertEquals(256, scaled.getHeight());

        assertNull(provider.loadPhoto("2"));
        assertNull(provider.loadScaledPhoto("2"));
        // Empty, null and non-numeric ids all give null rather than an exception.
        assertNull(provider.loadPhoto(""));
        assertNull(provider.loadPhoto(null));
        assertNull(provider.loadPhoto("Alice"));
        assertNull(provider.loadScaledPhoto("Alice"));
    }

    @Test
    public void theObserverHearsOfRawContactChanges()
    {
        boolean[] changed = { false };
        // With a null handler, onChange runs directly within the dispatch, so changed can be
        // checked right after notifyChange returns.
        provider.registerObserver(new ContentObserver(null)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                changed[0] = true;
            }
        });
        // A change under a single raw contact's URI, here id 7, has to reach the observer, so
        // registerObserver must watch a URI that covers individual raw contacts.
        context.getContentResolver().notifyChange(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7"), null);
        assertTrue(changed[0]);
    }
}
