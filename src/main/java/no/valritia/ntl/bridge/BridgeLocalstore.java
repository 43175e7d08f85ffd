/*
 * Bridge subtype for the LocalStore host. It holds the names of query and JSON keys for tables,
 * fields, values, paging, sorting and where clauses, the flag values for row state, and the error
 * table for codes 4002 to 4014.
 */
package no.valritia.ntl.bridge;

import android.util.SparseArray;

public class BridgeLocalstore extends Bridge {
	public BridgeLocalstore(String bridge) {
		super(bridge);
	}

	/**
	 * Mixed case, but getBridge compares hosts ignoring case, so a lower-case host also selects
	 * this class.
	 */
	public static final String TYPE_LOCALSTORE = "LocalStore";
	public static final String ACTION_INSERT = "insert";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_REMOVE = "delete";
	public static final String TABLE_NAME = "table_name";
	public static final String VARWITHDATA = "val";
	/**
	 * A separate key, "var", next to VARWITHDATA's "val"; the two are different strings.
	 */
	public static final String VARWITHDATA_WRONG = "var";
	public static final String VALUE = "value";
	public static final String FIELD = "field";
	public static final String LIMIT = "limit";
	/**
	 * The constant's name differs from its key: the query key actually read is "start".
	 */
	public static final String SKIP = "start";
	public static final String SORT_FIELD = "sort_field";
	public static final String SORT = "sort";
	public static final String REQUEST = "request";
	/**
	 * These four flag values are plain strings; FLAG_NULL is the text "null", not a null
	 * reference.
	 */
	public static final String FLAG_NEW = "new";
	public static final String FLAG_DELETED = "deleted";
	public static final String FLAG_MODIFIED = "modified";
	public static final String FLAG_NULL = "null";
	public static final String OVERWRITE = "overwrite";
	public static final String TABLE = "table";
	public static final String FIELDS = "fields";
	public static final String JSON_VALUE = "js_value";
	public static final String OBJECT_VALUE = "objectValue";
	public static final String OBJECT = "object";
	public static final String KEY = "key";
	public static final String INSERT_OR_UPDATE = "insertorupdate";
	public static final String ID = "id";
	public static final String CLEAN = "clean";
	public static final String WHERE = "where";
	public static final String WHERE_SQL_KEY = "sql";
	
	/**
	 * Each error is stored under its own code, so looking up a code returns the matching message.
	 */
	public static final SparseArray<BridgeError> DB_ERRORS = new SparseArray<BridgeError>();	
	static {
		DB_ERRORS.put(4002, new BridgeError(4002, "wrong json format"));
		DB_ERRORS.put(4003, new BridgeError(4003, "cannot insert object into localstore"));
		DB_ERRORS.put(4004, new BridgeError(4004, "object with the same server_id already exists"));
		DB_ERRORS.put(4005, new BridgeError(4005, "object with the same uuid already exists"));
		DB_ERRORS.put(4006, new BridgeError(4006, "object with the same key already exists"));
		DB_ERRORS.put(4007, new BridgeError(4007, "duplicate server_id in object array"));
		DB_ERRORS.put(4008, new BridgeError(4008, "duplicate uuid in object array"));
		DB_ERRORS.put(4009, new BridgeError(4009, "duplicate key in object array"));
		DB_ERRORS.put(4010, new BridgeError(4010, "cannot update : object does not have uuid"));
		DB_ERRORS.put(4011, new BridgeError(4011, "cannot update : object does not have server_id"));
		DB_ERRORS.put(4012, new BridgeError(4012, "bad bridge action"));
		DB_ERRORS.put(4013, new BridgeError(4013, "object for update does not exists"));
		DB_ERRORS.put(4014, new BridgeError(4014, "there is no such table in local database"));
	}
}
