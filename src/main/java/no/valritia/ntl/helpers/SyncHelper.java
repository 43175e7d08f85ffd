/*
 * Connects bridge requests to Android's sync framework. doAction reads the action, cid and table
 * list from a Bridge request, may store server settings, and resolves the tables to sync. doSync
 * then writes the job parameters into the sync account and asks ContentResolver for an immediate
 * sync. Every piece of state lives as strings in the user data of the single sync account:
 * per-table counters and timestamps, the table list, where clause, action, cid and server
 * settings. getSyncAccount finds or creates that account on each read or write, and SyncAdapter
 * later reads the same keys, so they must be written before the sync request. Table lists are
 * stored as comma-joined strings and converted back and forth by the two convert helpers.
 */
package no.valritia.ntl.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import no.valritia.ntl.MainActivity;
import no.valritia.ntl.R;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeSync;
import no.valritia.ntl.bridge.entity.SyncSettings;
import no.valritia.ntl.sync.GenericSyncAccountService;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton held in instance. Its instance methods work through the static baseContext field,
 * which getInstance sets.
 */
public class SyncHelper extends IHelper {


    private static SyncHelper instance;
    MDbHelper mDbHelper;
    /**
     * Prefix keys: the table name is appended, so for a table named orders the key becomes
     * sync_count_orders. LAST_UPDATE and LAST_PENDING_UPDATE work the same way; the other keys are
     * single, shared values.
     */
    public static final String SYNC_COUNT = "sync_count_";
    public static final String SYNC_FOR_INSTANCE_COUNT = "sync_for_instance_count";
    public static final String LAST_UPDATE = "last_update_";
    public static final String LAST_PENDING_UPDATE = "last_pending_update_";
    public static final String TABLES_FOR_SYNC = "tables_for_sync";
    public static final String WHERE_FOR_SYNC = "where_for_sync";
    public static final String CID_FOR_SYNC = "cid_for_sync";
    public static final String ACTION_FOR_SYNC = "action_for_sync";


    public static final String SYNC_ACTION = "no.valritia.ntl.android.sync_action";

public static class SyncReceiver extends BroadcastReceiver {

    MainActivity mainActivity;

    public SyncReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}

    public static Account createSyncAccount(Context context) {
        // Create the account type and default account
        IHelper.log("creating sync account");

                // addAccountExplicitly returns false when the account already exists or cannot be
                // added. In that case the account object is still returned, but its syncable and
                // automatic-sync flags are left untouched.
                Account newAccount = GenericSyncAccountService.GetAccount(context);
                // Get an instance of the Android account manager
                AccountManager accountManager =
                        (AccountManager) context.getSystemService(
                                Context.ACCOUNT_SERVICE);
                /*
                 * Add the account and account type, no password or user data.
                 * If it was added, make it syncable and sync it automatically.
                 */
                if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                /*
                 * If you don't set android:syncable="true" in
                 * in your <provider> element in the manifest,
                 * then call context.setIsSyncable(account, AUTHORITY, 1)
                 * here.
                 */
                    ContentResolver.setIsSyncable(newAccount, context.getString(R.string.sync_authorities), 1);
                    // Lets the framework start syncs for this account and authority on its own, in
                    // addition to the explicit requests sent by doSync.
                    ContentResolver.setSyncAutomatically(newAccount, context.getString(R.string.sync_authorities), true);
                }
                return newAccount;
    }

    public static Account getSyncAccount(Context context) {
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);
        // The account type queried is the sync authority string. The first matching account is
        // used, and a new one is created only when none is found.
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.sync_authorities));

        // Check if account already exists
        Account newAccount;

        if(accounts.length > 0) {
            newAccount = accounts[0];
        } else {
            // Create a new account
            newAccount = createSyncAccount(context);
        }
        return newAccount;
    }


    /**
     * baseContext is replaced on every call, even when the instance already exists, so instance
     * methods use the context of the latest caller.
     */
    public static SyncHelper getInstance(Context context) {
        baseContext = context;
        if (instance == null) {
            instance = new SyncHelper(context);
        }

        return instance;


    }

    private SyncHelper(Context context) {
        mDbHelper = MDbHelper.getInstance(context);
    }

    /**
     * The action picks the row filter. "new" selects flag='new'; "updated" selects modified or
     * deleted rows; any other action, such as "full", leaves where null.
     */
    private void doSync(ArrayList<String> pTables, String pAction, String pCid) {
        log("doSync");
        String where = null;
        if("new".equals(pAction)) {
            where = "flag='new'";
        } else if("updated".equals(pAction)) {
            where = "flag='modified' OR flag='deleted'";
        }
        // All four values go into the account before requestSync, because the adapter reads them
        // from there rather than from the extras bundle. A null where clears the key, and
        // getWhereForSync then returns "".
        setWhereForSync(baseContext, where);
        setSyncTables(baseContext, convertArrayListToString(pTables));
        setActionForSync(baseContext, pAction);
        setCidForSync(baseContext, pCid);
        Bundle b = new Bundle();
        // Manual plus expedited asks the framework to run this sync now rather than waiting for
        // its own schedule.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getSyncAccount(baseContext), baseContext.getString(R.string.sync_authorities), b);
    }

    /**
     * Returns the name of every schema entry whose SQL text contains server_id anywhere. Type is
     * not filtered, so indexes or triggers can match too. An empty schema gives an empty list.
     */
    private ArrayList<String> selectRootTables(Context context) {
        Cursor c = LocalStoreUtils.getInstance(context).getWritableDatabase().rawQuery(
        "SELECT name FROM sqlite_master WHERE (sql LIKE '%server_id%')", null);
        ArrayList<String> tables = new ArrayList<>();
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                tables.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return tables;
    }

    /**
     * Parses a JSON array of table names and keeps only those found by isExistingTable, so
     * ["a","missing"] yields [a]. On a JSON error the trace is printed and the names gathered so
     * far are returned; input that is not a JSON array yields an empty list.
     */
    private ArrayList<String> fromJarrayToList(String pArray) {
        ArrayList<String> tables = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(pArray);
            for (int i = 0; i < array.length(); i++) {
                String table = array.getString(i);
                if (isExistingTable(table)) {
                    tables.add(table);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * Matches tables and views case-insensitively, with the name bound as a query parameter. The
     * finally block closes the cursor after moveToFirst has produced the result.
     */
    private boolean isExistingTable(String pName) {
        Cursor c = LocalStoreUtils.getInstance(baseContext).getWritableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name = ? COLLATE NOCASE",
                new String[]{pName});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void setSyncCount(Context pContext, String table, int count) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        accountManager.setUserData(account, SYNC_COUNT+table, String.valueOf(count));
    }

    /**
     * A missing or empty value gives 0. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getSyncCount(Context pContext, String table) {
        int count = 0;
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String countS = accountManager.getUserData(account, SYNC_COUNT+table);
        if(!TextUtils.isEmpty(countS)) {
            count = Integer.valueOf(countS);
        }
        return count;
    }

    /**
     * One counter shared by all tables. The adapter passes it as a row count, and 0 means no count
     * is passed.
     */
    public static void setSyncForInstanceCount(Context pContext, int count) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        accountManager.setUserData(account, SYNC_FOR_INSTANCE_COUNT, String.valueOf(count));
    }

    public static int getSyncForInstanceCount(Context pContext) {
        int count = 0;
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String countS = accountManager.getUserData(account, SYNC_FOR_INSTANCE_COUNT);
        if(!TextUtils.isEmpty(countS)) {
            count = Integer.valueOf(countS);
        }
        return count;
    }

    public static void setLastUpdate(Context pContext, String table, long count) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        accountManager.setUserData(account, LAST_UPDATE+table, String.valueOf(count));
    }

    /**
     * Defaults to 0 when the table has never finished a sync. The adapter stores here the pending
     * timestamp of a table that had no rows left to send.
     */
    public static long getLastUpdate(Context pContext, String table) {
        long count = 0;
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String countS = accountManager.getUserData(account, LAST_UPDATE+table);
        if(!TextUtils.isEmpty(countS)) {
            count = Long.valueOf(countS);
        }
        return count;
    }


    public static void setLastPendingUpdate(Context pContext, String table, long count) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        accountManager.setUserData(account, LAST_PENDING_UPDATE+table, String.valueOf(count));
    }

    public static long getLastPendingUpdate(Context pContext, String table) {
        // -1 means no pending sync. The adapter stamps the current time when the table's count is
        // 0, and resets this to -1 once the table yields no rows.
        long count = -1;
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String countS = accountManager.getUserData(account, LAST_PENDING_UPDATE+table);
        if(!TextUtils.isEmpty(countS)) {
            count = Long.valueOf(countS);
        }
        return count;
    }

    /**
     *  Adds the table to the stored list of sync tables. If such table is already in the list does nothing.
     * @return true if the table was added
     */
    public static boolean addSyncTable(Context pContext, String pTable) {
        // Contains uses String.equals, so "Orders" and "orders" would be stored as two separate
        // entries.
        ArrayList<String> tables = convertStringToArrayList(getSyncTables(pContext));
        boolean result;
        if(!tables.contains(pTable)) {
            tables.add(pTable);
            setSyncTables(pContext, convertArrayListToString(tables));
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean removeSyncTable(Context pContext, String pTable) {
        ArrayList<String> tables = convertStringToArrayList(getSyncTables(pContext));
        boolean result;
        if(!tables.contains(pTable)) {
            result = false;
        } else {
            // remove(Object) drops only the first equal entry.
            tables.remove(pTable);
            setSyncTables(pContext, convertArrayListToString(tables));
            result = true;
        }
        return result;
    }

    /**
     * A missing key gives "", which convertStringToArrayList turns into an empty list.
     */
    public static String getSyncTables(Context pContext) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String tables = accountManager.getUserData(account, TABLES_FOR_SYNC);
        if(TextUtils.isEmpty(tables)) {
            tables = "";
        }
        return tables;
    }

    public static ArrayList<String> getSyncTablesArray(Context pContext) {
        String tables = getSyncTables(pContext);
        return convertStringToArrayList(tables);
    }

    /**
     * The string is stored as given, so callers pass the output of convertArrayListToString.
     */
    public static void setSyncTables(Context pContext, String pTables) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        accountManager.setUserData(account, TABLES_FOR_SYNC, pTables);
    }


    /**
     * Returns "" when no filter is stored, for example after a "full" action stored null.
     */
    public static String getWhereForSync(Context pContext) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String tables = accountManager.getUserData(account, WHERE_FOR_SYNC);
        if(TextUtils.isEmpty(tables)) {
            tables = "";
        }
        return tables;
    }

    public static void setWhereForSync(Context pContext, String pWhere) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        accountManager.setUserData(account, WHERE_FOR_SYNC, pWhere);
    }

    public static String getCidForSync(Context pContext) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String cid = accountManager.getUserData(account, CID_FOR_SYNC);
        if(TextUtils.isEmpty(cid)) {
            cid = "";
        }
        return cid;
    }

    /**
     * A null cid, as doAction passes when the request has none, clears the key, and getCidForSync
     * then returns "".
     */
    public static void setCidForSync(Context pContext, String pCid) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        accountManager.setUserData(account, CID_FOR_SYNC, pCid);
    }

    public static String getActionForSync(Context pContext) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);
        String action = accountManager.getUserData(account, ACTION_FOR_SYNC);
        if(TextUtils.isEmpty(action)) {
            action = "";
        }
        return action;
    }

    public static void setActionForSync(Context pContext, String pAction) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        accountManager.setUserData(account, ACTION_FOR_SYNC, pAction);
    }


    /**
     * Keeps the server's url and credentials in the sync account, where the sync adapter reads them.
     */
    public static void setSyncSettings(Context pContext, SyncSettings pSettings) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        accountManager.setUserData(account, BridgeSync.URL, pSettings.getUrl());
        accountManager.setUserData(account, BridgeSync.USERNAME, pSettings.getUserName());
        accountManager.setUserData(account, BridgeSync.PASSWORD, pSettings.getPassword());
    }

    /**
     * Always returns a new object. Any value missing from the account comes back as null in it.
     */
    public static SyncSettings getSyncSettings(Context pContext) {
        AccountManager accountManager =
                AccountManager.get(pContext);
        Account account = getSyncAccount(pContext);

        SyncSettings settings = new SyncSettings();
        settings.setUrl(accountManager.getUserData(account, BridgeSync.URL));
        settings.setUserName(accountManager.getUserData(account, BridgeSync.USERNAME));
        settings.setPassword(accountManager.getUserData(account, BridgeSync.PASSWORD));
        return settings;
    }


    /**
     * Splits on every comma and keeps empty pieces. For "a,b": the comma at 1 adds "a", the search
     * resumes at 2, no further comma is found, and the tail adds "b". "a," gives [a, ""], "a,,b"
     * gives [a, "", b], and "" gives []. A null argument throws NullPointerException at indexOf.
     */
    public static ArrayList<String> convertStringToArrayList(String string){

    ArrayList<String> items = new ArrayList<String>();

    //Split the array list
    int posOfDelimiter = 0;
    int posAfterDelimiter = 0;
    // Each search starts just past the previous comma, so every piece lies between two commas or
    // at the ends of the string.
    posOfDelimiter = string.indexOf(",", posAfterDelimiter);
    while(posOfDelimiter != -1){

        //Get 1 item from it
        items.add(string.substring(posAfterDelimiter, posOfDelimiter));

        //Continue after the delimiter
        posAfterDelimiter = posOfDelimiter + 1;

        //Move on to next delimiter
        posOfDelimiter = string.indexOf(",", posAfterDelimiter);
    }

        //Add last item from the string
        if (!string.isEmpty())
            items.add(string.substring(posAfterDelimiter));

        return items;
    }

    /**
     * Joins with commas and no escaping, so a name containing a comma comes back as two names
     * after convertStringToArrayList. An empty list gives "".
     */
    public static String convertArrayListToString(List<String> arrayList) {
        StringBuilder newStr = new StringBuilder();
        for (String s : arrayList)
        {
            newStr.append(s + ",");
        }
        if (newStr.length() > 0) {
            // Runs only when something was appended, so an empty list never hits deleteCharAt(-1).
            newStr.deleteCharAt(newStr.length() - 1); // have to remove trailing comma
        }
        return newStr.toString();
    }

    /**
     * The "settings" action stores settings when fromBridge returns non-null, but it starts no
     * sync. Tables are still resolved for every action. Only full, new and updated reach doSync,
     * each carrying the request's cid, which may be null.
     */
    @Override
    public void doAction(Bridge bridge, long pReqId) {
        String cid = bridge.getQuerysMap().get("cid");
        SyncSettings syncSettings = new SyncSettings();

        if ("settings".equals(bridge.getAction())) {
            syncSettings = SyncSettings.fromBridge(bridge);
            if (syncSettings != null) {
                setSyncSettings(baseContext, syncSettings);
            }
        }

        // An absent or empty table query selects every table that mentions server_id; otherwise
        // the JSON list is filtered down to tables that exist.
        String tablesS = bridge.getQuerysMap().get("table");
        ArrayList<String> tables;
        if(TextUtils.isEmpty(tablesS)) {
            tables = selectRootTables(baseContext);
        } else {
            tables = fromJarrayToList(tablesS);
        }
        if ("full".equals(bridge.getAction())) {
            doSync(tables, "full", cid);

        } else if ("new".equals(bridge.getAction())) {
            doSync(tables, "new", cid);
        } else if ("updated".equals(bridge.getAction())) {
            doSync(tables, "updated", cid);
        }
    }

    /**
     * Always reports permissions as satisfied, since this helper makes no permission check.
     */
    @Override
    public boolean checkPermissions() {
        return true;
    }
}
