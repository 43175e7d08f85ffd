package no.valritia.ntl.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeSync;
import no.valritia.ntl.bridge.entity.SyncSettings;
import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.helpers.MDbHelper;
import no.valritia.ntl.helpers.SyncHelper;
import no.valritia.ntl.utils.InternetUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Define a sync adapter for the app.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter";

    /**
     * Network connection timeout, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 15000;  // 15 seconds

    /**
     * Network read timeout, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 10000;  // 10 seconds

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     *
     * <p>Goes through the stored sync tables, selects the rows matching the stored where clause
     * and sends them on the server. Stops after the first table with data to send.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Beginning synchronization");

        // Tables are handled in stored order. The where clause was written by SyncHelper.doSync
        // before the request.
        ArrayList<String> tables = SyncHelper.getSyncTablesArray(getContext());
        String where = SyncHelper.getWhereForSync(getContext());

        // for every table
        for (String table : tables) {
            JSONArray data;
            Log.i(TAG, "Sync table "+table);
            // get last pending sync date
            long lastDate = SyncHelper.getLastPendingUpdate(getContext(), table);
            // get count for sync action
            int countForInstance = SyncHelper.getSyncForInstanceCount(getContext());
            // get limit
            int limit = SyncHelper.getSyncCount(getContext(), table);

            // for tables where was requested sync
            if(lastDate == -1 && limit == 0) {
                // take sync date
                lastDate = System.currentTimeMillis();
                SyncHelper.setLastPendingUpdate(getContext(), table, lastDate);
            }
            // No pending date and a non-zero limit: the table is skipped in this run.
            if(lastDate == -1) {
                continue;
            }
            // select rows to sync
            try {
                // Rows are taken oldest first by updated_date. A zero instance count is passed as
                // null, not as 0.
                data = MDbHelper.selectObjects(table, where, null, (countForInstance == 0) ? null : countForInstance, limit, "asc", "updated_date");
                IHelper.log("data = "+data);
                // Nothing left to send: the pending date is committed as the last update and then
                // cleared back to -1.
                if(data.length() == 0) { // detect that there is no data to send on server
                    SyncHelper.setLastUpdate(getContext(), table, lastDate);
                    SyncHelper.setLastPendingUpdate(getContext(), table, -1);
                } else {
                    sendDataOnServer(data);
                    // Only one batch is sent per run. The pending date stays set and the counts
                    // below are not reset, so the next run picks up from here.
                    return;
                }
            } catch (JSONException pE) {
                pE.printStackTrace();
                // Reports error 5002 for this table over the bridge with the stored action and
                // cid, then goes on to the next table.
                IHelper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "sync", SyncHelper.getActionForSync(getContext()), BridgeSync.SYNC_ERRORS.get(5002).getErrorCode(), String.format(BridgeSync.SYNC_ERRORS.get(5002).getErrorMessage(), table), Bridge.generateCidString(SyncHelper.getCidForSync(getContext()))), getContext(), 0);
            }
        }

        // Reached only when no table had rows to send, so every per-table limit is reset to 0.
        for (String table : tables) {
            SyncHelper.setSyncCount(getContext(), table, 0);
        }
        Log.i(TAG, "Synchronization finished");
    }

    /**
     * Posts the rows as JSON to the url of the sync settings, with their user name and password.
     */
    private void sendDataOnServer(JSONArray data) {
        SyncSettings settings = SyncHelper.getSyncSettings(getContext());
        try {
            String credentials = settings.getUserName() + ":" + settings.getPassword();
            // NO_WRAP keeps the encoded credentials on one line. Base64.DEFAULT would append a
            // line break inside the header value.
            int code = InternetUtils.post(settings.getUrl(), "application/json; charset=UTF-8",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP), data.toString(),
                    NET_CONNECT_TIMEOUT_MILLIS, NET_READ_TIMEOUT_MILLIS);
            // The response code is only logged. The outcome of onPerformSync does not depend on
            // it.
            Log.i(TAG, "Server answered " + code);
        } catch (IOException e) {
            Log.e(TAG, "Cannot send data on server", e);
        }
    }

    /**
     * Opens a GET connection to the given URL and returns its input stream.
     */
    private InputStream downloadUrl(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS /* milliseconds */);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }
}
