package no.valritia.ntl.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider of the sync authority: Android syncs only an authority that a provider serves.
 * The synced data lives in the LocalStore database, so it serves nothing itself.
 */
public class SyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up. Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Serves no rows. Every query and type lookup answers null, inserts answer null, and
        // updates and deletes report 0 rows.
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
