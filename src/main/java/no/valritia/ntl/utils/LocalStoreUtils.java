/*
 * Wraps one SQLite database, opened through a nested SQLiteOpenHelper, and maps nested JSON
 * objects onto tables linked through a "table_relation" table, where each child table carries a
 * column named after its parent plus "_l_id". Dotted field paths such as "a.b.c" are split one
 * segment at a time to walk these parent and child links, both for building WHERE clauses and for
 * ordered JOIN queries. A set of table names is loaded once from sqlite_master when the singleton
 * is built, and it gates the existence and duplicate checks, so tables created later count only
 * once they are passed to addTable. A separate scheduler_table holds scheduled bridge records that
 * are inserted, read and updated by their _id. The validation helpers report problems by returning
 * error objects from BridgeLocalstore.DB_ERRORS rather than by throwing.
 */
package no.valritia.ntl.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.valritia.ntl.AppApplication;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeLocalstore;
import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.helpers.MDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to work with the sqlite database.
 */
public class LocalStoreUtils {
	/**
	 * File name handed to SQLiteOpenHelper, built from the application name plus the ".db" suffix.
	 */
	private static final String DB_NAME = AppApplication.APP_NAME + ".db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which is empty here, so no
	 * existing table would change.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Created lazily by getInstance; the Context from the first call builds it and later contexts
	 * are ignored.
	 */
	private static LocalStoreUtils instance;
	/**
	 * Cache of table names, read from sqlite_master once in the constructor and afterwards grown
	 * only through addTable; a table dropped by other code stays listed.
	 */
	private Set<String> existingTables;

	/**
	 * Static and shared with DatabaseHelper.getInstance, which assigns it, so every
	 * LocalStoreUtils call goes through one helper object.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * Order matters: dbHelper must be set before initExistingTables, because that method opens the
	 * database through getReadableDatabase, which dereferences dbHelper.
	 */
	private LocalStoreUtils(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		existingTables = initExistingTables();
	}

	public static LocalStoreUtils getInstance(Context context) {
		if (instance == null) {
			instance = new LocalStoreUtils(context);
		}

		return instance;
	}

	/**
	 * Cycles through the list of objects in the array and checks for duplicate server ids, UUIDs and values at
	 * 'startKey'. If two objects have the same value that is considered an error.
	 *
	 * @return the matching error if duplicates were found or the array could not be parsed, otherwise null.
	 */
	public Exception checkIfArrayIsCorrect(JSONArray array, String startKey) {
		// Values already seen in the array; each new value is looked up with a linear contains, so
		// checking n objects costs about n squared comparisons.
		List<String> fields = new ArrayList<String>();
		List<String> uuids = new ArrayList<String>();
		List<String> serverIds = new ArrayList<String>();

		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);

				// A missing key, an empty string and the literal text "null" are all skipped, so
				// objects without a server id never clash with each other.
				String serverId = jsonObject.optString("server_id");
				if (!TextUtils.isEmpty(serverId)) {
					if (!"null".equals(serverId)) {
						if (serverIds.contains(serverId)) {
							return BridgeLocalstore.DB_ERRORS.get(4007);
						}
						serverIds.add(serverId);
					}
				}

				String uuid = jsonObject.optString("UUID");
				if (!TextUtils.isEmpty(uuid)) {
					if (!"null".equals(uuid)) {
						if (uuids.contains(uuid)) {
							return BridgeLocalstore.DB_ERRORS.get(4008);
						}
						uuids.add(uuid);
					}
				}

				// A dotted startKey walks into nested objects, e.g. "owner.name" reads
				// getJSONObject("owner") and then its "name"; a missing segment throws and is
				// turned into the generic error below.
				String key = startKey;
				if (!TextUtils.isEmpty(key)) {
					while (key.contains(".")) {
						jsonObject = jsonObject.getJSONObject(key.substring(0, key.indexOf(".")));
						key = key.substring(key.indexOf(".") + 1);
					}

					// Values are compared as the text getString returns, so with startKey "code"
					// two objects holding "A1" give the duplicate-field error on the second one.
					if (fields.contains(jsonObject.getString(key))) {
						return BridgeLocalstore.DB_ERRORS.get(4009);
					} else {
						fields.add(jsonObject.getString(key));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return BridgeLocalstore.DB_ERRORS.get(4002);
		}

		return null;
	}

	/**
	 * Copies the objects into a list, sorts that list with the comparator below and returns it as
	 * JSON text, leaving myJsonArray itself unchanged; an element that is not an object throws
	 * JSONException. Collections.sort is stable, so objects that compare equal keep their input
	 * order.
	 */
	public String sortJsonArray(final JSONArray myJsonArray, final String field, final boolean asc) throws JSONException {
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < myJsonArray.length(); i++) {
			jsonValues.add(myJsonArray.getJSONObject(i));
		}

		Collections.sort(jsonValues, createJsonComparator(field, asc));
		return new JSONArray(jsonValues).toString();
	}

	private Comparator<JSONObject> createJsonComparator(final String field, final boolean asc) {
		return new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject jsonObject, JSONObject jsonObject2) {
				// Each dotted segment of field steps both objects into the named nested object. An
				// object lacking that nested object sorts first in ascending order and last in
				// descending order, and when both lack it they compare equal.
				int result = 1;

				String key = field;
				while (key.contains(".")) {
					String oneField = key.substring(0, key.indexOf("."));
					key = key.substring(key.indexOf(".") + 1);

					jsonObject = jsonObject.optJSONObject(oneField);
					jsonObject2 = jsonObject2.optJSONObject(oneField);

					if (jsonObject != null && jsonObject2 == null) {
						return asc ? 1 : -1;
					} else if (jsonObject == null && jsonObject2 != null) {
						return asc ? -1 : 1;
					} else if (jsonObject == null) {
						return 0;
					}
				}

				Object value = jsonObject.opt(key);
				Object value2 = jsonObject2.opt(key);

				// Missing leaf values follow the same rule: with asc, an object without the key
				// comes before one that has it, e.g. [{"n":2},{}] sorts to [{},{"n":2}].
				if (value == null && value2 != null) {
					result = asc ? -1 : 1;
				} else if (value != null && value2 == null) {
					result = asc ? 1 : -1;
				} else if (value == null) {
					result = 0;

				} else if (value instanceof String) {
					// Plain case-sensitive String.compareTo, so in ascending order "Zeta" comes
					// before "alpha"; if only value2 is not a string, its toString text is used.
					result = asc ? value.toString().compareTo(value2.toString()) : value2.toString().compareTo(value.toString());
				} else if (value instanceof Integer || value instanceof Double) {
					// The value of the first object picks this branch, and value2 is then cast to
					// Number. Both are compared as doubles, e.g. 3 against 2.5 gives 1 in
					// ascending order, so 2.5 comes first. Long and any other types fall through
					// and compare equal.
					result = asc ? Double.compare(((Number) value).doubleValue(), ((Number) value2).doubleValue()) : Double.compare(((Number) value2).doubleValue(), ((Number) value).doubleValue());
				} else {
					result = 0;
				}

				return result;
			}
		};
	}

	/**
	 * Returns the _l_id values of rows in table whose nested field path matches value, working
	 * recursively. For field "b.c" on table "a", the inner call queries table b for rows with c
	 * equal to value and selects their "a_l_id" column, which gives ids of rows in a.
	 */
	private Set<String> createDeepWhere(String field, Object value, String table, String tableParent) {
		Set<String> ids = new HashSet<String>();

		if (field.contains(".")) {
			String key = field.substring(field.indexOf(".") + 1);
			String parent_table = field.substring(0, field.indexOf("."));

			// Deeper paths add one level per segment: for "b.c.d" on "a", the innermost call
			// returns ids of rows in b taken from table c, and this level then maps them to ids in
			// a.
			Set<String> internalIds = createDeepWhere(key, value, parent_table, table);

			// Only nested levels translate ids; the outermost call, with tableParent null, returns
			// ids of its own table unchanged.
			if (tableParent != null) {
				Set<String> intCopy = new HashSet<String>(internalIds);
				internalIds.clear();

				for (String id : intCopy) {
					// For each child id, this reads the child's "<parent>_l_id" column, so several
					// child rows under one parent collapse into a single parent id in the set.
					Cursor c = getReadableDatabase().query(table, new String[]{tableParent + "_l_id"}, "_l_id=" + id, null, null, null, null);
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							internalIds.add("" + c.getLong(0));
							c.moveToNext();
						}
					}
					c.close();
				}
			}

			return internalIds;
		} else {
			Cursor c;

			if (tableParent != null) {
				// Numbers are written straight into the SQL text, while any other value is bound
				// as a string argument.
				if (!isObjectNumeric(value)) {
					c = getReadableDatabase().query(table, new String[]{tableParent + "_l_id"}, field + "=?", new String[]{value.toString()}, null, null, null);
				} else {
					c = getReadableDatabase().query(table, new String[]{tableParent + "_l_id"}, field + "=" + value, null, null, null, null);
				}
			} else {
				if (!isObjectNumeric(value)) {
					c = getReadableDatabase().query(table, new String[]{"_l_id"}, field + "=?", new String[]{value.toString()}, null, null, null);
				} else {
					c = getReadableDatabase().query(table, new String[]{"_l_id"}, field + "=" + value, null, null, null, null);
				}
			}


			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					ids.add("" + c.getLong(0));
					c.moveToNext();
				}
			}
			c.close();

			return ids;
		}
	}

	/**
	 * Finds out what's the type of the column value and retrieves it in it's correct type from the cursor.
	 */
	public Object getValueFromCursor(String tableName, String columnName, Cursor cursor, int index) {
		Object value = null;
		// The storage type is read from the table's first row, not from the row the cursor is on,
		// and it costs one extra query on every call; a "null" or "blob" type leaves the result
		// null.
		Cursor c = getReadableDatabase().rawQuery("select typeof (" + columnName + ") from " + tableName + " LIMIT 1", null);
		c.moveToFirst();
		if (c.getString(0).equals("text")) {
			value = cursor.getString(index);
		} else if (c.getString(0).equals("integer")) {
			value = cursor.getLong(index);
		} else if (c.getString(0).equals("real")) {
			value = cursor.getDouble(index);
		}
		c.close();

		return value;
	}

	/**
	 * Retrieves the value from the cursor in it's correct type based on its type (text, integer, real) which is
	 * gotten from #getValueTypes method.
	 */
	public Object getValueFromCursor(String type, Cursor cursor, int index) {
		// Maps the typeof names "text", "integer" and "real" to String, Long and Double; any other
		// name, including null, gives null.
		return "text".equals(type) ? cursor.getString(index)
				: "integer".equals(type) ? (Object) Long.valueOf(cursor.getLong(index))
				: "real".equals(type) ? Double.valueOf(cursor.getDouble(index))
				: null;
	}

	/**
	 * Builds "table.column" → typeof name for tableName and, recursively through table_relation,
	 * for every child table. columnNamesMap must hold an entry for each of these tables, for
	 * example as built by getColumnNamesMap on the same root.
	 */
	public HashMap<String, String> getValueTypes(String tableName, HashMap<String, String[]> columnNamesMap) {
		HashMap<String, String> valueTypesMap = new HashMap<String, String>();

		Cursor c = null;
		try {
			String[] columnNames = columnNamesMap.get(tableName);
			for (int i = 0; i < columnNames.length; i++) {
				// Only non-null values are sampled, so a column that is null in every row gets no
				// entry in the map.
				Cursor cursor = getReadableDatabase().rawQuery("select typeof (" + columnNames[i] + ") from " + tableName + " where " + columnNames[i] + " is not null LIMIT 1", null);

				if (cursor.moveToFirst()) {
					valueTypesMap.put(tableName + "." + columnNames[i], cursor.getString(0));
				}
				cursor.close();
			}

			c = getReadableDatabase().query("table_relation", new String[]{"table_child"}, "table_parent=?", new String[]{tableName}, null, null, null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String childName = c.getString(c.getColumnIndexOrThrow("table_child"));

					HashMap<String, String> temp = getValueTypes(childName, columnNamesMap);
					for (String key : temp.keySet()) {
						valueTypesMap.put(key, temp.get(key));
					}

					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			// just do nothing
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return valueTypesMap;
	}

	/**
	 * The parsedObject marked as JSONObject or JSONArray are put into the map "arrays" for further usage.
	 */
	public void fillCvAndObjectsFromJson(Iterator parsedObjects, JSONObject arrayOfObject, Map<String, JSONArray> arrays,
	                                     Map<String, Boolean> relations, String[] columnNames, String tableName, ContentValues cv) throws JSONException {
		// A null relations map is replaced by a local one, so the caller then never sees the
		// object-or-array flags.
		if (relations == null) {
			relations = new HashMap<String, Boolean>();
		}

		while (parsedObjects.hasNext()) {
			String key = (String) parsedObjects.next();
			Object object = arrayOfObject.get(key);

			// A nested object is wrapped in a one-element array and flagged true, while a
			// non-empty array is stored as is and flagged false; empty arrays are dropped and
			// produce no entry.
			if (object instanceof JSONObject) {
				JSONArray array = new JSONArray();
				arrays.put(key, array.put(object));
				relations.put(key, true);
			} else if (object instanceof JSONArray) {
				if (((JSONArray) object).length() != 0) {
					JSONArray array = (JSONArray) object;
					arrays.put(key, array);
					relations.put(key, false);
				}
			} else {
				// server_id and UUID, in any letter case, are kept out of cv.
				if (!key.equalsIgnoreCase("server_id") && !key.equalsIgnoreCase("UUID")) {
					//Here we check if the field exists into the table and
					//we do add field to the table if not exist
					MDbHelper.addField(tableName, key, columnNames, object);
					// Only Integer and Double keep a numeric type in cv; Long, Boolean and every
					// other value is stored as its toString text, e.g. true becomes "true".
					if (object instanceof Integer) {
						cv.put(key, (Integer) object);
					} else if (object instanceof Double) {
						cv.put(key, (Double) object);
					} else {
						cv.put(key, object.toString());
					}
				}
			}
		}

	}

	public Cursor getCursorWithOrder(String table, String sort_field, String where, String sortColumn, String limitStr,
	                                 String order) {
		// Without a dot, sortColumn is used directly as the ORDER BY, and the order argument plays
		// no part.
		if (sort_field.indexOf(".") == -1) {
			return getReadableDatabase().query(table, null, where, null, null, null, sortColumn,
					limitStr);
		} else {
			Cursor cursor = null;
			int index = sort_field.indexOf(".");
			int start = 0;

			//Here we split field sort to get all tables used for
			//the parent child relations
			String selection = null;
			String from = table;
			String child = null;
			String mainTable = table;

			// Each segment adds one INNER JOIN on the parent link. For table "a", sort_field
			// "b.c.x" and order "DESC", from becomes "a INNER JOIN b ON a._l_id=b.a_l_id INNER
			// JOIN c ON b._l_id=c.b_l_id" and sortColumn becomes "c.x DESC". Rows of a that have
			// no matching child rows drop out of the result.
			while (index != -1) {
				child = sort_field.substring(start, index);
				from += " INNER JOIN " + child + " ON " + mainTable
						+ "._l_id=" + child + "." + mainTable + "_l_id";
				mainTable = child;
				start = index + 1;
				index = sort_field.indexOf(".", start);
				if (index == -1) {
					sortColumn = mainTable + "." + sort_field.substring(start) + " " + order;
				}
			}

			// The where text is prefixed with the root table name, so it must begin with one of
			// that table's columns, e.g. "name='x'" becomes "WHERE a.name='x'".
			String where_field = TextUtils.isEmpty(where) ? "" : "WHERE " + table + "." + where;
			String limit = TextUtils.isEmpty(limitStr) ? "" : "LIMIT " + limitStr;
			// MDbHelper.RAW_SELECT is filled in the order from, WHERE clause, ORDER BY column,
			// LIMIT clause.
			selection = String.format(MDbHelper.RAW_SELECT, from, where_field, sortColumn, limit);

			IHelper.log("select = " + selection);
			cursor = getReadableDatabase().rawQuery(selection, null);
			return cursor;
		}
	}

	public String createWhereFromKey(JSONObject insertObject, String key, String table) {
		String where = null;
		if (key.contains(".")) {
			String originalKey = key;
			// The walk only fetches the leaf value out of insertObject; createDeepWhere then
			// receives the full dotted key, and a missing nested object makes the method return
			// null.
			while (key.contains(".")) {
				insertObject = insertObject.optJSONObject(key.substring(0, key.indexOf(".")));

				if (insertObject == null) {
					return null;
				}

				key = key.substring(key.indexOf(".") + 1);
			}

			Set<String> ids = createDeepWhere(originalKey, insertObject.opt(key), table, null);
			// "0" is a WHERE that matches no row. Otherwise the ids are joined, e.g. {3,7} gives
			// "_l_id IN (3,7)" in whatever order the set yields them.
			if (ids.isEmpty()) {
				where = "0";
			} else {
				String id = "";
				for (String string : ids) {
					id += string + ",";
				}

				id = id.substring(0, id.length() - 1);
				where = "_l_id IN (" + id + ")";
			}
		} else {
			Object object = insertObject.opt(key);
			// A missing key gives null. Text is quoted by sqlEscapeString, e.g. it's becomes
			// name='it''s', while numbers go in bare, e.g. age=30.
			if (object != null) {
				where = !isObjectNumeric(object)
						? key + "=" + DatabaseUtils.sqlEscapeString(object.toString())
						: key + "=" + object;
			}
		}
		return where;
	}

	private boolean isObjectNumeric(Object object) {
		// Float, BigDecimal and numeric strings are not treated as numbers here.
		return object instanceof Double || object instanceof Integer || object instanceof Long;
	}

	public Set<String> getExistingTables() {
		return existingTables;
	}

	public boolean addTable(String table) {
		return existingTables.add(table);
	}

	public String getWhereString(Bridge bridge) {
		String where = "";

		// Gives "" unless the "object" query names a table in the cache.
		if (getExistingTables().contains(bridge.getQuerysMap().get("object"))) {
			// Whichever of "field" or "id" the loop reaches first decides the clause, and the
			// break stops there.
			for (String key : bridge.getQuerysMap().keySet()) {
				if (key.equals("field")) {
					String field = bridge.getQuerysMap().get(key);
					Object value = bridge.getQuerysMap().get("value");

					try {
						// Parsing tries Integer first and then Double: "12" becomes 12, "1.5"
						// becomes 1.5 and "abc" stays a String. This matters only for dotted
						// fields, where createDeepWhere writes numbers unquoted.
						value = Integer.valueOf(value.toString());
					} catch (NumberFormatException nfi) {
						try {
							value = Double.valueOf(value.toString());
						} catch (NumberFormatException nfd) {
							try {
								value = Long.valueOf(value.toString());
							} catch (NumberFormatException nfl) {
								//nothing to do
							}
						}
					}

					if (field.contains(".")) {
						Set<String> ids = createDeepWhere(field, value, bridge.getQuerysMap().get("object"), null);
						if (ids.isEmpty()) {
							where = "0";
						} else {
							String id = "";
							for (Iterator<String> iterator = ids.iterator(); iterator.hasNext(); ) {
								id += iterator.next() + ",";
							}

							id = id.substring(0, id.length() - 1);
							where = "_l_id IN (" + id + ")";
						}
					} else {
						where = field + "=" + DatabaseUtils.sqlEscapeString(value.toString());
					}

					break;
				} else if (key.equals("id")) {
					where = "server_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(bridge.getQuerysMap().get("id")));
					break;
				}
			}
		}

		return where;
	}

	/**
	 * Checks if there isn't any record in the table 'table' with the same server id and uuid
	 *
	 * @return the matching error if a record with the same server id or uuid was found, otherwise null.
	 */
	public Exception checkIfObjectNotExists(String table, JSONObject obj) {
		try {
			// The server id is checked before the UUID, so an object matching on both returns the
			// server id error. An empty id, or a table missing from the cache, skips that check.
			if (containsServerId(table, obj.optString("server_id"))) {
				return BridgeLocalstore.DB_ERRORS.get(4004);
			} else if (containsUUID(table, obj.optString("UUID"))) {
				return BridgeLocalstore.DB_ERRORS.get(4005);
			}
		} catch (SQLiteException e) {
			// A database error counts as no conflict.
			return null;
		}

		return null;
	}

	public Exception checkIfObjectNotExistsWithKey(JSONObject parsedObj, String key, String tableName) {
		try {
			// Each segment steps into the nested object and also becomes the table name, so key
			// "b.c" checks column c of table b.
			while (key.contains(".")) {
				parsedObj = parsedObj.getJSONObject(key.substring(0, key.indexOf(".")));
				tableName = key.substring(0, key.indexOf("."));
				key = key.substring(key.indexOf(".") + 1);
			}

			if (containsThisField(tableName, key, parsedObj.get(key))) {
				return BridgeLocalstore.DB_ERRORS.get(4006);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return BridgeLocalstore.DB_ERRORS.get(4002);
		}

		return null;
	}

	private boolean containsServerId(String tableName, String id) {
		boolean contains = false;
		// The cached table set is checked first, so a table that exists but was never cached
		// reports false.
		if (getExistingTables().contains(tableName) && !TextUtils.isEmpty(id)) {
			Cursor c = getReadableDatabase().query(tableName, null, "server_id=?", new String[]{id}, null, null, null);
			contains = c.moveToFirst();
			c.close();
		}

		return contains;
	}

	private boolean containsUUID(String tableName, String uuid) {
		boolean contains = false;
		if (getExistingTables().contains(tableName) && !TextUtils.isEmpty(uuid)) {
			Cursor c = getReadableDatabase().query(tableName, null, "UUID=?", new String[]{uuid}, null, null, null);
			contains = c.moveToFirst();
			c.close();
		}

		return contains;
	}

	private boolean containsThisField(String tableName, String field, Object value) {
		boolean contains = false;

		// The column must already exist, otherwise the value is not looked up at all; the limit
		// "1" is enough because only existence is tested.
		if (getExistingTables().contains(tableName)
				&& Arrays.asList(getColumnNames(tableName)).contains(field)) {
			Cursor c;
			if (isObjectNumeric(value)) {
				c = getReadableDatabase().query(tableName, null, field + "=" + value, null, null, null, null, "1");
			} else {
				c = getReadableDatabase().query(tableName, null, field + "=?", new String[]{value.toString()}, null, null, null, "1");
			}
			contains = c.moveToFirst();
			c.close();
		}

		return contains;
	}

	public HashSet<String> initExistingTables() {
		HashSet<String> tables = new HashSet<String>();

		// Returns every table in sqlite_master, including bookkeeping tables such as
		// table_relation and scheduler_table when they exist.
		Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		if (c.moveToFirst()) {
			while ((!c.isAfterLast())) {
				tables.add(c.getString(c.getColumnIndex("name")));
				c.moveToNext();
			}
		}

		c.close();

		return tables;
	}

	public String getRelationsMode(String tableName) {
		Cursor cursor = getReadableDatabase().query("table_relation", new String[]{"one_to_many"}, "table_parent=?", new String[]{tableName}, null, null, null);
		// Reads the one_to_many flag of the first matching relation row, so for a parent with
		// several children it reflects only one of them.
		cursor.moveToFirst();
		String relation = cursor.getString(cursor.getColumnIndexOrThrow("one_to_many"));
		cursor.close();
		return relation;
	}

	public boolean isArrayOfValues(String table, String column) {
		boolean ar_of_values = false;

		String where = "table_parent=? AND table_child=?";
		String[] string = new String[]{table, column};
		Cursor cursor = getReadableDatabase().query("table_relation", new String[]{"array_of_values"}, where, string, null, null, null);
		if (cursor.moveToFirst()) {
			String relation = cursor.getString(cursor.getColumnIndexOrThrow("array_of_values"));
			// The flag is compared as the text "1"; a missing relation row gives false.
			ar_of_values = String.valueOf(1).equals(relation);
		}
		cursor.close();

		return ar_of_values;
	}

	public boolean isOneToMany(String table, String column) {
		boolean one_to_many = false;

		String where = "table_parent=? AND table_child=?";
		String[] string = new String[]{table, column};
		Cursor cursor = getReadableDatabase().query("table_relation", new String[]{"one_to_many"}, where, string, null, null, null);
		if (cursor.moveToFirst()) {
			String relation = cursor.getString(cursor.getColumnIndexOrThrow("one_to_many"));
			one_to_many = String.valueOf(1).equals(relation);
		}
		cursor.close();

		return one_to_many;
	}

	public ArrayList<String> getArrayOfValueColumns(String tableName) {
		ArrayList<String> value_columns = new ArrayList<String>();

		String where = "array_of_values=1 AND table_parent=?";
		String[] string = new String[]{tableName};
		// Lists the child names whose relation rows mark them as arrays of plain values.
		Cursor cursor = getReadableDatabase().query("table_relation", null, where, string, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String col = cursor.getString(cursor.getColumnIndexOrThrow("table_child"));
				value_columns.add(col);
				cursor.moveToNext();
			}
		}

		cursor.close();

		return value_columns;
	}

	public HashMap<String, String> getRelationsMap(String tableName) {
		HashMap<String, String> relationMap = new HashMap<String, String>();

		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("table_relation", null, "table_parent=?", new String[]{tableName}, null, null, null);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int isArrayOfValues = cursor.getInt(cursor.getColumnIndexOrThrow("array_of_values"));
					int isOneToMany = cursor.getInt(cursor.getColumnIndexOrThrow("one_to_many"));
					String childName = cursor.getString(cursor.getColumnIndexOrThrow("table_child"));

					// array_of_values wins over one_to_many, so a row with both set to 1 maps to
					// RELATION_ARRAY_VALUES.
					if (isArrayOfValues == 1) {
						relationMap.put(tableName + "." + childName, MDbHelper.RELATION_ARRAY_VALUES);
					} else if (isOneToMany == 1) {
						relationMap.put(tableName + "." + childName, MDbHelper.RELATION_ARRAY);
					} else {
						relationMap.put(tableName + "." + childName, MDbHelper.RELATION_OBJECT);
					}

					// Descends into every child, so the map covers the whole tree under tableName,
					// keyed as "parent.child".
					HashMap<String, String> temp = getRelationsMap(childName);
					for (String key : temp.keySet()) {
						relationMap.put(key, temp.get(key));
					}

					cursor.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			// just do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return relationMap;
	}

	public String[] getChildColumnNames(String tableName) {
		// Returns child table names taken from table_relation, not the table's own columns; the
		// result is empty when there are no children.
		Cursor cursor = getReadableDatabase().query("table_relation", new String[]{"table_child"}, "table_parent=?", new String[]{tableName}, null, null, null);
		ArrayList<String> childColumns = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String col = cursor.getString(0);
			childColumns.add(col);
			cursor.moveToNext();
		}
		cursor.close();

		return childColumns.toArray(new String[childColumns.size()]);
	}

	/**
	 * Maps tableName and each descendant table to the names of its own child tables.
	 */
	public HashMap<String, String[]> getChildColumnNamesMap(String tableName) {
		HashMap<String, String[]> columnNamesMap = new HashMap<String, String[]>();

		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("table_relation", new String[]{"table_child"}, "table_parent=?", new String[]{tableName}, null, null, null);

			columnNamesMap.put(tableName, getChildColumnNames(tableName));

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String childName = cursor.getString(cursor.getColumnIndexOrThrow("table_child"));

					HashMap<String, String[]> temp = getChildColumnNamesMap(childName);
					for (String key : temp.keySet()) {
						columnNamesMap.put(key, temp.get(key));
					}

					cursor.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			// just do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return columnNamesMap;
	}

	/**
	 * Maps tableName and each descendant table to its real column names; a table that cannot be
	 * queried raises an SQLiteException, which stops the walk and keeps the entries gathered so
	 * far.
	 */
	public HashMap<String, String[]> getColumnNamesMap(String tableName) {
		HashMap<String, String[]> columnNamesMap = new HashMap<String, String[]>();

		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("table_relation", new String[]{"table_child"}, "table_parent=?", new String[]{tableName}, null, null, null);

			columnNamesMap.put(tableName, getColumnNames(tableName));

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String childName = cursor.getString(cursor.getColumnIndexOrThrow("table_child"));

					HashMap<String, String[]> temp = getColumnNamesMap(childName);
					for (String key : temp.keySet()) {
						columnNamesMap.put(key, temp.get(key));
					}

					cursor.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			// just do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return columnNamesMap;
	}

	public String[] getColumnNames(String tableName) {
		// Column names come from the cursor's metadata, so they are available even when the table
		// has no rows; the limit "1" keeps the query small.
		Cursor dbCursor = getReadableDatabase().query(tableName, null, null, null, null, null, null, "1");
		dbCursor.moveToFirst();

		String[] columnNames = dbCursor.getColumnNames();

		dbCursor.close();

		return columnNames;
	}

	public void createSchedulerTable() {
		// IF NOT EXISTS makes repeated calls harmless. No addTable call follows, so the cached set
		// includes scheduler_table only if it existed when the singleton was built.
		String table_scheduler_query = "CREATE TABLE IF NOT EXISTS scheduler_table ("
				+ "_id integer primary key autoincrement,"
				+ "type text default 'empty',"
				+ "start_time integer default 0,"
				+ "end_time integer default 0,"
				+ "bridges text default '[]',"
				+ "period integer default 0,"
				+ "count integer default 0,"
				+ "progress integer default 0,"
				+ "result_of_last_bridges text default '',"
				+ "variable_values text default '{}'"
				+ ");";

		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(table_scheduler_query);
	}

	public long insertSchedulerBridgeIntoTable(Bridge bridge) {
		ContentValues cv = new ContentValues();

		// Only keys present in the query map are set, and absent ones take the column defaults;
		// the string values are converted by SQLite's column affinity, e.g. "60" in period is
		// stored as integer 60.
		if (bridge.getQuerysMap().containsKey("type")) {
			cv.put("type", bridge.getQuerysMap().get("type"));
		}

		if (bridge.getQuerysMap().containsKey("start")) {
			cv.put("start_time", bridge.getQuerysMap().get("start"));
		}

		if (bridge.getQuerysMap().containsKey("end")) {
			cv.put("end_time", bridge.getQuerysMap().get("end"));
		}

		if (bridge.getQuerysMap().containsKey("bridges")) {
			cv.put("bridges", bridge.getQuerysMap().get("bridges"));
		}

		if (bridge.getQuerysMap().containsKey("period")) {
			cv.put("period", bridge.getQuerysMap().get("period"));
		}

		if (bridge.getQuerysMap().containsKey("count")) {
			cv.put("count", bridge.getQuerysMap().get("count"));
		}

		// Returns the new _id, or -1 when SQLiteDatabase.insert fails.
		return getWritableDatabase().insert("scheduler_table", null, cv);
	}

	public int deleteSchedulerBridgeFromTable(Bridge bridge) {
		// Deletes every row of the given type and returns how many went, or 0 without touching the
		// table when no type is given.
		return bridge.getQuerysMap().containsKey("type")
				? getWritableDatabase().delete(
				"scheduler_table",
				"type=?",
				new String[]{bridge.getQuerysMap().get("type")})
				: 0;
	}

	public Cursor getAllSchedulers() {
		return getReadableDatabase().query("scheduler_table", null, null, null, null, null, null);
	}

	public Cursor getSchedulerById(long id) {
		Cursor cursor = getReadableDatabase().query(
				"scheduler_table",
				null,
				"_id=" + id,
				null, null, null, null);

		// Returns a cursor already on the found row, or null; a non-null cursor must be closed by
		// the caller.
		if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Merges one variable into the row's variable_values object under the key pos, e.g. pos 2 and
	 * {"x":1} turn "{}" into {"2":{"x":1}}. Text in variable that is not a JSON object throws
	 * before any write, and a missing id changes nothing.
	 */
	public void putVariableValue(String variable, long id, int pos) throws JSONException {
		Cursor cursor = getReadableDatabase().query(
				"scheduler_table", new String[]{"variable_values"},
				"_id=" + id, null, null, null, null);

		if (cursor.moveToFirst()) {
			String values = cursor.getString(0);
			cursor.close();
			JSONObject variablesArray = new JSONObject(values);
			ContentValues contentValues = new ContentValues();
			variablesArray.put(String.valueOf(pos), new JSONObject(variable));
			contentValues.put("variable_values", variablesArray.toString());

			getWritableDatabase().update("scheduler_table", contentValues, "_id=" + id, null);
		} else {
			cursor.close();
		}
	}

	public void updateColumn(Object value, long id, String column) {
		ContentValues cv = new ContentValues();

		// Only String, Long and Integer values are put; any other type adds nothing to cv. The
		// update always targets scheduler_table.
		if (value instanceof String) {
			cv.put(column, (String) value);
		} else if (value instanceof Long) {
			cv.put(column, (Long) value);
		} else if (value instanceof Integer) {
			cv.put(column, (Integer) value);
		}

		getWritableDatabase().update("scheduler_table", cv, "_id=" + id, null);
	}

	/**
	 * SQLiteOpenHelper opens the file on the first call and creates it if it is missing, which
	 * then runs onCreate; later calls return the open database.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * Holds the single SQLiteOpenHelper for DB_NAME and stores it in the outer class's static
	 * dbHelper field.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public static DatabaseHelper getInstance(Context ctx) {
			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(ctx);
			}
			return dbHelper;
		}

		/**
		 * Constructor should be private to prevent direct instantiation.
		 * make call to static method "getInstance()" instead.
		 */
		private DatabaseHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// tables are created at runtime, not here
		}

		/**
		 * Empty, so a DB_VERSION increase leaves existing tables and data as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db,
		                      int oldVersion, int newVersion) {
		}
	}
}
