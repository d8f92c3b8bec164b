// Stand-in for the device's media store (authority "media"): keeps the rows the app inserts,
// answers "COLUMN=? AND COLUMN=?" queries with the values bound to the ?s, and keeps one file per
// row for reading and writing. Device and the tests register it; the app's manifest does not.
package ir.solvitec.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        String[] terms = selection == null ? new String[0] : selection.split(" AND ");
        for (ContentValues row : rows) {
            boolean match = true;
            for (int i = 0; i < terms.length; i++)
                match &= args[i].equals(row.getAsString(terms[i].replace("=?", "").trim()));
            if (!match) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1L);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
