/*
 * Defines the string keys used by the sync bridge type: its type name, action names, result kinds
 * and settings field names. It also holds a shared table of sync error messages keyed by numeric
 * code, filled once when the class loads. The constructor passes the bridge string straight to
 * Bridge.
 */
package no.valritia.ntl.bridge;

import android.util.SparseArray;

public class BridgeSync extends Bridge {

    public static final String TYPE_SYNC = "sync";

    public static final String ACTION_SETTINGS = "settings";
    public static final String ACTION_START = "start";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_STOP = "stop";

    public static final String ACTION_NEW = "new";
    public static final String ACTION_UPDATED = "updated";
    public static final String ACTION_FULL = "full";

    public static final String TABLE = "table";
    public static final String VALUE = "value";
    public static final String INTERVAL = "interval";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    public static final String VAL = "val";

    /**
     * Shared by all callers and filled only in the static block below. A lookup with get returns
     * null for any code that was never registered.
     */
    public static final SparseArray<BridgeError> SYNC_ERRORS = new SparseArray<BridgeError>();

    static {
        // The %s in the message is meant to be filled with the table name through string
        // formatting before the message is shown.
        SYNC_ERRORS.put(5002, new BridgeError(5002,"cannot retrieve data from table %s"));
    }

    protected BridgeSync(String bridge) {
        super(bridge);
    }
}
