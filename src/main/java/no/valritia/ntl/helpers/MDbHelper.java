/*
 * Stores JSON objects from the bridge in SQLite, one table per object name, splitting nested
 * objects and arrays into child tables. Child rows link to their parent through a column named
 * parent table + "_l_id", and each parent/child pairing is recorded once in a relations table.
 * insertObject and updateObject recurse through nested fields, deleteObject cascades into child
 * tables or only flags already-synced rows, and selectObjects with restoreObject rebuild JSON from
 * rows by relation kind. doAction picks a runnable from the bridge action, fills its data and
 * where from the request, the page or a scheduler, then starts it on a new thread. Every static
 * method relies on the static dbHelper, which is set only once getInstance has built the
 * singleton.
 */
package no.valritia.ntl.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.valritia.ntl.LocalStorageRunnables;
import no.valritia.ntl.MainActivity;
import no.valritia.ntl.R;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeError;
import no.valritia.ntl.bridge.BridgeLocalstore;
import no.valritia.ntl.bridge.entity.Scheduler;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton helper whose public API is mostly static and works through the shared LocalStoreUtils
 * held in dbHelper.
 */
public class MDbHelper extends IHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MDbHelper instance;
    /**
     * Relations table and its columns: one row per parent/child table pair, describing how the
     * child links back and what shape the child data has.
     */
    public static final String TABLE_RELATIONS = "table_relation";
    public static final String COLUMN_FIELD_ONE_TO_MANY = "one_to_many";
    public static final String COLUMN_TABLE_PARENT = "table_parent";
    public static final String COLUMN_FIELD_PARENT_ID = "field_parent_id";
    public static final String COLUMN_TABLE_CHILD = "table_child";
    public static final String COLUMN_FIELD_CHILD_ID = "field_child_id";
    public static final String COLUMN_FIELD_ARRAY_OF_VALUES = "array_of_values";

    /**
     * Local autoincrement key of every table; child tables point at a parent through a column
     * formed as parent name + this suffix, e.g. parent "orders" gives "orders_l_id".
     */
    public static final String COLUMN_ID = "_l_id";
    public static final String COLUMN_SERVER_ID = "server_id";
    /**
     * Holds the strings "new", "modified", "deleted" or the literal text "null"; deleteObject and
     * updateObject branch on these exact values.
     */
    public static final String COLUMN_FLAG = "flag";
    public static final String COLUMN_UPDATED_DATE = "updated_date";
    public static final String COLUMN_UUID = "UUID";
    /**
     * Relation kind codes compared with values of the relations map keyed "parent.child";
     * restoreObject turns "2" into scalar values, "0" into a single object and "1" into an array
     * of objects.
     */
    public static final String RELATION_ARRAY_VALUES = "2";
    public static final String RELATION_ARRAY = "1";
    public static final String RELATION_OBJECT = "0";
    private static final String TAG = MDbHelper.class.getName();
    /**
     * Format slots in order: table name, where clause, order column, direction.
     */
    public static final String RAW_SELECT = "SELECT * FROM %s %s ORDER BY %s %s;";

    /**
     * Assigned by the private constructor, so it is null until getInstance has run once.
     */
    public static LocalStoreUtils dbHelper;

    /**
     * Replaces baseContext on every call, even when the singleton already exists, so the latest
     * context is what later code and the constructor see.
     */
    public static MDbHelper getInstance(Context ctx) {
        baseContext = ctx;
        return instance == null ? (instance = new MDbHelper()) : instance;
    }

    /**
     * Reads baseContext, which getInstance assigns just before constructing.
     */
    private MDbHelper() {
        dbHelper = LocalStoreUtils.getInstance(baseContext);
    }

    private static SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    private static SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Creates the relations table if missing and registers it with dbHelper's list of known
     * tables; the field_parent_id column is always written as "_l_id" by insertObject.
     */
    private static void createTableRelations() {
        StringBuilder relationBuilder = new StringBuilder();
        relationBuilder.append("create table if not exists ");
        relationBuilder.append(TABLE_RELATIONS);
        relationBuilder.append("(");
        relationBuilder.append(COLUMN_ID + " integer primary key autoincrement, ");
        relationBuilder.append(COLUMN_TABLE_PARENT + " text, ");
        relationBuilder.append(COLUMN_FIELD_PARENT_ID + " text, ");
        relationBuilder.append(COLUMN_TABLE_CHILD + " text, ");
        relationBuilder.append(COLUMN_FIELD_CHILD_ID + " text, ");
        relationBuilder.append(COLUMN_FIELD_ONE_TO_MANY + " text, ");
        relationBuilder.append(COLUMN_FIELD_ARRAY_OF_VALUES + " text");
        relationBuilder.append(");");
        getWritableDatabase().execSQL(relationBuilder.toString());
        dbHelper.addTable(TABLE_RELATIONS);
    }

    /**
     * Inserts one JSON object and, recursively, its nested fields. parent_id 0 means a top-level
     * row; a nonzero parent_id links the row to parent_name's row. Returns the row's UUID string,
     * the List of UUIDs from updateObject when an existing row is updated instead, or null when
     * the SQLite insert fails. query_hashmap maps table name to known columns, relations_hashmap
     * maps "parent.child" to a relation kind.
     */
    private static Object insertObject(JSONObject rowDataJson, String table_name, long parent_id, String parent_name,
                                       String keyFromClient, boolean ignoreExist, boolean flagFromClient, boolean createIfNotExists,
                                       HashMap<String, String[]> query_hashmap, HashMap<String, String> relations_hashmap) throws Exception {
        // Tables are created up front only when both flags are set; otherwise the target table
        // must already exist.
        if (flagFromClient && createIfNotExists) {
            createTableRelations();
            createTableIfNotExists(createTableName(table_name));
        }
        Object uuid = null;
        JSONArray arr = new JSONArray();
        // For top-level rows a non-null result from checkIfObjectNotExists is treated as "row
        // already exists": it throws unless ignoreExist is set, in which case the object is routed
        // to updateObject.
        if (parent_id == 0) {
            Exception e = dbHelper.checkIfObjectNotExists(table_name, rowDataJson);
            if (e != null && !ignoreExist) {
                throw e;
            } else if (e != null) {
                return updateObject(rowDataJson, table_name, parent_id, parent_name, flagFromClient, null, createIfNotExists,
                        query_hashmap, relations_hashmap);
            } else if (!createIfNotExists) {
                throw BridgeLocalstore.DB_ERRORS.get(4013);
            } else if (!TextUtils.isEmpty(keyFromClient)) {
                e = dbHelper.checkIfObjectNotExistsWithKey(rowDataJson, keyFromClient, table_name);
                if (e != null && !ignoreExist) {
                    throw e;
                } else if (e != null) {
                    return updateObject(rowDataJson, table_name, parent_id, parent_name, flagFromClient,
                            dbHelper.createWhereFromKey(rowDataJson, keyFromClient, table_name), createIfNotExists,
                            query_hashmap, relations_hashmap);
                } else if (!createIfNotExists) {
                    throw BridgeLocalstore.DB_ERRORS.get(4013);
                }
            }
        } else {
            // Child rows get only the plain existence check, with no key test and no 4013 error.
            Exception e = dbHelper.checkIfObjectNotExists(table_name, rowDataJson);
            if (e != null && !ignoreExist) {
                throw e;
            } else if (e != null) {
                return updateObject(rowDataJson, table_name, parent_id, parent_name, flagFromClient, null, createIfNotExists,
                        query_hashmap, relations_hashmap);
            }
        }
        ContentValues cv = new ContentValues();
        Map<String, JSONArray> fieldsMapWithValues = new HashMap<>();
        Map<String, Boolean> relationsCheckingMap = new HashMap<>();
        Iterator<?> keys = rowDataJson.keys();
        String[] objectWithColumnNames = query_hashmap.get(createTableName(table_name));
        // A table absent from the column map gets an empty list, so addField treats every column
        // as new and tries to add it.
        String[] tableColumnNames = objectWithColumnNames == null ? new String[0] : objectWithColumnNames;

        // Copies plain values into cv and collects nested fields as JSONArrays in
        // fieldsMapWithValues, with a per-field boolean in relationsCheckingMap that later chooses
        // the one_to_many value.
        dbHelper.fillCvAndObjectsFromJson(keys, rowDataJson, fieldsMapWithValues, relationsCheckingMap, tableColumnNames, table_name, cv);

        // A missing or empty UUID gets a fresh random one with dashes stripped, i.e. 36 characters
        // minus 4 dashes giving 32 hex characters.
        if (TextUtils.isEmpty(rowDataJson.optString(COLUMN_UUID))) {
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
        } else {
            uuid = rowDataJson.getString(COLUMN_UUID);
        }
        cv.put(COLUMN_UUID, (String) uuid);

        // updated_date defaults to the current time in milliseconds when the JSON does not supply
        // it.
        if (!rowDataJson.has(COLUMN_UPDATED_DATE)) {
            cv.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());
        } else {
            cv.put(COLUMN_UPDATED_DATE, rowDataJson.getLong(COLUMN_UPDATED_DATE));
        }
        // Child rows store the parent's local id; because parent_id is a long, addField creates
        // that link column as INTEGER.
        if (parent_id != 0 && parent_name != null) {
            cv.put(parent_name + COLUMN_ID, parent_id);

            addField(createTableName(table_name), parent_name + COLUMN_ID, tableColumnNames, parent_id);
        } else if (parent_id == 0) {
            Object server_id = null;
            Object flag = null;
            if (TextUtils.isEmpty(rowDataJson.optString(COLUMN_SERVER_ID))) {
                server_id = "null";
                flag = "new";
            } else {
                server_id = rowDataJson.getString(COLUMN_SERVER_ID);
                flag = "null";
            }
            cv.put(COLUMN_SERVER_ID, (String) server_id);
            cv.put(COLUMN_FLAG, (String) flag);
            addField(createTableName(table_name), COLUMN_SERVER_ID, tableColumnNames, (String) server_id);
            addField(createTableName(table_name), COLUMN_FLAG, tableColumnNames, tableColumnNames);
        }

        long rowID = 0;
        // With a null parent_name nothing is written and rowID stays 0, so nested objects below
        // are then inserted as top-level rows and their UUIDs collected in arr.
        if (parent_name != null) {

            rowID = getWritableDatabase().insert(createTableName(table_name), null, cv);
        }

        for (String field_name : fieldsMapWithValues.keySet()) {
            JSONArray jsonArray = new JSONArray();
            boolean isValueArrays = false;
            // The first element decides the shape: objects are copied as they are, while scalar
            // arrays are wrapped below.
            if (fieldsMapWithValues.get(field_name).get(0) instanceof JSONObject
                    || (fieldsMapWithValues.get(field_name).get(0) instanceof JSONArray)) {
                for (int i = 0; i < fieldsMapWithValues.get(field_name).length(); i++) {
                    JSONObject jsonObject = (JSONObject) fieldsMapWithValues.get(field_name).get(i);
                    jsonArray.put(jsonObject);
                }
            } else if (fieldsMapWithValues.get(field_name) != null && !table_name.equals(field_name)) {
                JSONObject jsonObject;
                isValueArrays = true;
                for (int i = 0; i < fieldsMapWithValues.get(field_name).length(); i++) {
                    jsonObject = new JSONObject();
                    if (fieldsMapWithValues.get(field_name).get(i) instanceof Integer) {
                        jsonObject.put(field_name, fieldsMapWithValues.get(field_name).getInt(i));
                    } else if (fieldsMapWithValues.get(field_name).get(i) instanceof Double) {
                        jsonObject.put(field_name, fieldsMapWithValues.get(field_name).getDouble(i));
                    } else {
                        jsonObject.put(field_name, fieldsMapWithValues.get(field_name).getString(i));
                    }
                    jsonArray.put(jsonObject);
                }
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // Recurses with this row's id and table name as the parent, so each child row gets
                // a "<table>_l_id" column.
                String uuidStr = insertObject(jsonArray.getJSONObject(i), field_name, rowID, createTableName(table_name),
                        keyFromClient, ignoreExist, flagFromClient, createIfNotExists, query_hashmap, relations_hashmap).toString();
                if (parent_name == null) {
                    JSONObject obj = new JSONObject();
                    obj.put(COLUMN_UUID, uuidStr);
                    arr.put(obj);
                }
            }

            // Records the pairing in the relations table; the lookup below keeps one row per
            // (parent, child) pair, so the flags are fixed by the first insert that sees the pair.
            if (!(table_name.equals(field_name))) {
                ContentValues cvValues = new ContentValues();
                cvValues.put(COLUMN_TABLE_PARENT, table_name);
                cvValues.put(COLUMN_FIELD_PARENT_ID, COLUMN_ID);
                cvValues.put(COLUMN_TABLE_CHILD, field_name);
                cvValues.put(COLUMN_FIELD_CHILD_ID, table_name + COLUMN_ID);
                // array_of_values "1" marks a child table built from wrapped scalars, "0" one
                // built from objects.
                if (isValueArrays) {
                    cvValues.put(COLUMN_FIELD_ARRAY_OF_VALUES, "1");
                } else {
                    cvValues.put(COLUMN_FIELD_ARRAY_OF_VALUES, "0");
                }
                // A true entry for the field stores one_to_many "0", otherwise "1".
                if (relationsCheckingMap.get(field_name)) {
                    cvValues.put(COLUMN_FIELD_ONE_TO_MANY, "0");
                } else {
                    cvValues.put(COLUMN_FIELD_ONE_TO_MANY, "1");
                }
                Cursor cr = getReadableDatabase().query(TABLE_RELATIONS, null, COLUMN_TABLE_PARENT + "=?" + " and " + COLUMN_TABLE_CHILD + "=?", new String[]{table_name, field_name}, null, null, null);
                if (cr.getCount() == 0) {
                    getWritableDatabase().insert(TABLE_RELATIONS, null, cvValues);
                }
                cr.close();
            }
        }
        dbHelper.getColumnNames(table_name);

        // SQLiteDatabase.insert returns -1 on failure, which is reported as null instead of the
        // UUID.
        if (rowID == -1) {
            return null;
        }
        return uuid;
    }

    /**
     * Updates every row matched by where, or by the UUID in the JSON when where is empty, then
     * syncs nested fields for each matched row. Needs either a UUID or a where clause, otherwise
     * error 4010. Returns the UUIDs of the matched rows, or of the row inserted when none matched
     * and createIfNotExists is set.
     */
    public static List<String> updateObject(JSONObject rowDataJson, String table_name, long parent_id, String parent_name,
                                            boolean flagFromClient, String where, boolean createIfNotExists,
                                            HashMap<String, String[]> query_hashmap, HashMap<String, String> relations_hashmap) throws Exception {
        Cursor cursor = null;
        String uuid_value = null;
        ContentValues cv = new ContentValues();
        Map<String, JSONArray> fieldsMapWithValues = new HashMap<>();
        Iterator<String> keys = rowDataJson.keys();
        String[] objectWithColumnNames = query_hashmap.get(createTableName(table_name));
        String[] tableColumnNames = objectWithColumnNames == null ? new String[0] : objectWithColumnNames;

        dbHelper.fillCvAndObjectsFromJson(keys, rowDataJson, fieldsMapWithValues, null, tableColumnNames, table_name, cv);

        // A UUID in the JSON is also written back, so the same value is both the match key and an
        // updated column.
        if (!TextUtils.isEmpty(rowDataJson.optString(COLUMN_UUID))) {
            uuid_value = rowDataJson.optString(COLUMN_UUID);
            cv.put(COLUMN_UUID, uuid_value);
        } else if (TextUtils.isEmpty(where)) {
            throw BridgeLocalstore.DB_ERRORS.get(4010);
        }

        // Rewrites the parent link so a child row matched by UUID is attached to the current
        // parent.
        if (parent_id != 0 && parent_name != null) {
            cv.put(parent_name + COLUMN_ID, parent_id);
            addField(createTableName(table_name), parent_name + COLUMN_ID, tableColumnNames, parent_id);
        }
        if (!rowDataJson.has(COLUMN_UPDATED_DATE)) {
            cv.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());
        } else {
            cv.put(COLUMN_UPDATED_DATE, rowDataJson.getLong(COLUMN_UPDATED_DATE));
        }
        // A server_id marks the row as synced by setting the flag text to "null"; the check
        // further down can still override this.
        if (!TextUtils.isEmpty(rowDataJson.optString(COLUMN_SERVER_ID))) {
            cv.put(COLUMN_SERVER_ID, rowDataJson.getString(COLUMN_SERVER_ID));
            cv.put(COLUMN_FLAG, "null");
        }
        // Only top-level rows read the flag, which is why column index 2 is read only when
        // parent_id is 0.
        String[] projection = (parent_id == 0) ? new String[]{COLUMN_ID, COLUMN_UUID, COLUMN_FLAG}
                : new String[]{COLUMN_ID, COLUMN_UUID};
        // Default match is the escaped UUID, e.g. uuid abc gives UUID='abc'.
        if (TextUtils.isEmpty(where)) where = "UUID=" + DatabaseUtils.sqlEscapeString(uuid_value);
        cursor = getReadableDatabase().query(table_name, projection, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            // Rows still flagged "new" keep that flag so a later delete removes them outright; any
            // other top-level row becomes "modified", overriding the "null" set above.
            if (parent_id == 0 && !"new".equals(cursor.getString(2))) {
                cv.put(COLUMN_FLAG, "modified");
            }
            getWritableDatabase().update(table_name, cv, where, null);
        } else {
            // When nothing matches, the row is inserted and then queried again, so the loop below
            // sees the new row and its local id.
            if (createIfNotExists) {
                getWritableDatabase().insert(table_name, null, cv);
                String[] projection2 = new String[]{COLUMN_ID, COLUMN_UUID};
                cursor.close();
                cursor = getReadableDatabase().query(table_name, projection2, where, null, null, null, null);
                cursor.moveToFirst();
            } else {
                cursor.close();
                // Closes the cursor before raising error 4013 for a missing row that may not be
                // created.
                throw BridgeLocalstore.DB_ERRORS.get(4013);
            }
        }
        List<String> uuids = new ArrayList<>();

        // handle the nested objects and value arrays for every matched row
        while (cursor.isAfterLast() == false) {
            // This row's local id is the parent id for every nested child handled below.
            Long parent_row_id = cursor.getLong(0);
            uuids.add(cursor.getString(1));
            for (String field_name : fieldsMapWithValues.keySet()) {
                // Non-empty arrays whose first element is an object or array: each child is
                // updated if it exists, or inserted when creation or client flags allow it.
                if (!fieldsMapWithValues.get(field_name).toString().equals("[]")
                        && (fieldsMapWithValues.get(field_name).get(0) instanceof JSONObject
                        || fieldsMapWithValues.get(field_name).get(0) instanceof JSONArray)) {
                    for (int i = 0; i < fieldsMapWithValues.get(field_name).length(); i++) {
                        JSONObject jsonObject = (JSONObject) fieldsMapWithValues.get(field_name).get(i);
                        Exception checkingError = dbHelper.checkIfObjectNotExists(field_name, jsonObject);
                        if (checkingError != null) {
                            updateObject(jsonObject, field_name, parent_row_id, table_name, flagFromClient, null,
                                    createIfNotExists, query_hashmap, relations_hashmap);
                        } else if (createIfNotExists || flagFromClient) {
                            // For a single-object relation the old child is cleared first. If the
                            // child table has more than one link column besides _l_id, e.g.
                            // [_l_id, orders_l_id, users_l_id] gives count 2, only this parent's
                            // link is blanked so the row stays for its other parents; otherwise
                            // the old child rows are deleted.
                            if (RELATION_OBJECT.equals(relations_hashmap.get(table_name + "." + field_name))) {
                                // The child table must be present in query_hashmap here, as its
                                // column list is read directly.
                                List<String> childList = Arrays.asList(query_hashmap.get(field_name));
                                int count = 0;
                                for (String column_name : childList) {
                                    if (column_name.contains("_l_id") && !column_name.equals(COLUMN_ID)) {
                                        count++;
                                    }
                                }
                                if (count > 1) {
                                    ContentValues cvs = new ContentValues();
                                    cvs.put(table_name + "_l_id", "");
                                    getWritableDatabase().update(field_name, cvs, table_name + "_l_id=" + parent_row_id, null);
                                } else {
                                    deleteObject(table_name + "_l_id=" + parent_row_id, field_name, null);
                                }
                            }
                            // Inserted with ignoreExist true, so a child that matches an existing
                            // row is updated rather than raising an error.
                            insertObject(jsonObject, field_name, parent_row_id, table_name, null, true, flagFromClient, createIfNotExists,
                                    query_hashmap, relations_hashmap);
                        }
                    }
                } else if (fieldsMapWithValues.get(field_name) != null) {
                    Cursor mCursor = getReadableDatabase().query(table_name, new String[]{"_l_id"}, "UUID = " + DatabaseUtils.sqlEscapeString(uuids.get(uuids.size() - 1)), null, null, null, null);
                    String parentID = "";
                    if (mCursor.moveToFirst()) {
                        parentID = mCursor.getString(cursor.getColumnIndexOrThrow("_l_id"));
                        mCursor.close();
                        deleteObject(table_name + "_l_id=" + parentID, field_name, null);
                        JSONArray ar = rowDataJson.getJSONArray(field_name);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject itemObject = new JSONObject().put(field_name, ar.getString(i));

                            insertObject(itemObject, field_name, Long.parseLong(parentID), table_name, null, true, flagFromClient, createIfNotExists,
                                    query_hashmap, relations_hashmap);

                        }
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return uuids;
    }

    /**
     * Deletes rows of tableName matching the raw SQL where clause, cascading into child tables.
     * childColumnsNameHashMap may be null, in which case child tables are looked up on each call.
     * Returns server_id/UUID records for the matched rows of tables that have a flag column, and
     * an empty array for unknown tables, for no match, or for tables without a flag column.
     */
    public static JSONArray deleteObject(String where, String tableName, HashMap<String, String[]> childColumnsNameHashMap) throws JSONException {
        JSONArray uuids = new JSONArray();
        Cursor cursor = null;
        if (!dbHelper.getExistingTables().contains(tableName)) {
            return uuids;
        }
        // Only top-level tables get a flag column, since insertObject adds it only when parent_id
        // is 0.
        boolean isRelatedTable = Arrays.asList(dbHelper.getColumnNames(tableName)).contains(COLUMN_FLAG);
        try {
            String[] columnsToSelect = isRelatedTable ? new String[]{COLUMN_ID, COLUMN_FLAG} : new String[]{COLUMN_ID};
            cursor = getReadableDatabase().query(createTableName(tableName), columnsToSelect, where, null, null, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
        JSONArray object_after_delete = new JSONArray();
        if (cursor.moveToFirst()) {
            if (isRelatedTable) {
                // The identifiers are read before any row is changed, so the result reflects the
                // rows as they were before deletion.
                object_after_delete = selectDeletedUUID(tableName, where);
            }
            long time = System.currentTimeMillis();
            while (cursor.isAfterLast() == false) {
                // Child where clauses are formed by prefixing the table name, e.g. "orders" +
                // "_l_id=5" gives "orders_l_id=5", matching the child's link column.
                String idValue = "_l_id=" + cursor.getLong(0);
                String[] childsArr = null;
                if (childColumnsNameHashMap == null) {
                    childsArr = dbHelper.getChildColumnNames(tableName);
                } else {
                    childsArr = childColumnsNameHashMap.get(tableName);
                }

                if (isRelatedTable) {
                    // rows not yet removed that already existed are only flagged as deleted
                    if ("new".equals(cursor.getString(1)) || "deleted".equals(cursor.getString(1))) {
                        // Rows never synced ("new") or already flagged "deleted" are removed along
                        // with their child rows, so deleting a synced row twice first flags it and
                        // then removes it.
                        getWritableDatabase().delete(createTableName(tableName), idValue, null);
                        for (String childName : childsArr) {
                            deleteObject(createTableName(tableName) + idValue, childName, childColumnsNameHashMap);
                        }
                    } else {
                        // Synced rows keep their child rows; only the flag changes, so the record
                        // can still be reported to the server.
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_FLAG, "deleted");
                        getWritableDatabase().update(createTableName(tableName), cv, idValue, null);
                    }
                } else {
                    // Tables without a flag column, which are child tables, always have the row
                    // and its descendants removed.
                    getWritableDatabase().delete(createTableName(tableName), idValue, null);
                    for (String childName : childsArr) {
                        deleteObject(createTableName(tableName) + idValue, childName, childColumnsNameHashMap);
                    }
                }
                cursor.moveToNext();
            }
            if (isRelatedTable) {
                log("time for clear delete = " + (System.currentTimeMillis() - time));
            }
            cursor.close();
        } else {
            cursor.close();
            return uuids;
        }
        return object_after_delete;
    }

    /**
     * Lists UUIDs and server ids of rows matching where; server_id is left out when empty or equal
     * to the text "null" placeholder written by insertObject.
     */
    public static JSONArray selectDeletedUUID(String tableName, String where) throws JSONException {
        JSONArray result = new JSONArray();
        String[] projection = new String[]{COLUMN_SERVER_ID, COLUMN_UUID};
        Cursor c = getReadableDatabase().query(tableName, projection, where, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                JSONObject object = new JSONObject();
                String server_id = c.getString(0);
                if (!TextUtils.isEmpty(server_id) && !"null".equalsIgnoreCase(server_id)) {
                    object.put(COLUMN_SERVER_ID, server_id);
                }
                object.put(COLUMN_UUID, c.getString(1));
                result.put(object);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Deletes each JSON object in ar, matching first by server_id and falling back to UUID when
     * there is no server_id or no row matched it. Entries that are not objects are skipped. The
     * child map is built once and shared by all deletes.
     */
    public static JSONArray deleteObject(JSONArray ar, String tableName) throws JSONException {
        JSONArray result = new JSONArray();
        HashMap<String, String[]> map = dbHelper.getChildColumnNamesMap(tableName);
        for (int i = 0; i < ar.length(); i++) {
            JSONObject object = ar.optJSONObject(i);
            if (object != null) {
                String server_id = object.optString(COLUMN_SERVER_ID);
                if (!TextUtils.isEmpty(server_id) && !server_id.equals("null")) {
                    JSONArray deleted = deleteObject(COLUMN_SERVER_ID + "=" + DatabaseUtils.sqlEscapeString(server_id), tableName, map);
                    // Only the first deleted record per input object is reported.
                    if (deleted.optJSONObject(0) != null) {
                        result.put(deleted.optJSONObject(0));
                    } else {
                        result.put(deleteByUUID(object, tableName));
                    }
                } else {
                    result.put(deleteByUUID(object, tableName));
                }
            }
        }
        return result;
    }

    /**
     * Deletes by the object's UUID; returns null when the UUID is empty or the text "null", or
     * when no row matched.
     */
    private static JSONObject deleteByUUID(JSONObject object, String tableName) throws JSONException {
        JSONObject result = null;
        String uuid = object.optString(COLUMN_UUID);
        if (!TextUtils.isEmpty(uuid) && !uuid.equals("null")) {
            JSONArray deleted = deleteObject(COLUMN_UUID + "=" + DatabaseUtils.sqlEscapeString(uuid), tableName, null);
            result = deleted.optJSONObject(0);
        }
        return result;
    }

    /**
     * Runs a select on tableName and rebuilds each matching row as JSON, including child tables.
     * where is raw SQL, only limits the returned fields, and desc is appended to sort_field. An
     * unknown table returns an empty array.
     */
    public static JSONArray selectObjects(String tableName,
                                          String where,
                                          ArrayList<String> only,
                                          Integer limit,
                                          Integer offset,
                                          String desc,
                                          String sort_field) throws JSONException {
        if (!dbHelper.getExistingTables().contains(tableName)) {
            return new JSONArray();
        }
        HashMap<String, String> relations = dbHelper.getRelationsMap(tableName);
        HashMap<String, String[]> columnNamesMap = dbHelper.getColumnNamesMap(tableName);
        HashMap<String, String[]> childColumnNamesHashMap = dbHelper.getChildColumnNamesMap(tableName);
        List<String> columnNames = Arrays.asList(columnNamesMap.get(tableName));
        List<String> childColumnNames = Arrays.asList(childColumnNamesHashMap.get(tableName));
        where = TextUtils.isEmpty(where) ? null : where;
        desc = desc == null ? "" : desc;
        String newTableName = createTableName(tableName);

        // only is split into own columns and child table names; _l_id is always projected first so
        // getLong(0) below reads the row id, and unknown names are only logged.
        ArrayList<String> correctColumnNamesList = null;
        ArrayList<String> requestedChildColumnNames = new ArrayList<>();
        if (only != null) {
            String[] columnsArray = only.toArray(new String[]{});
            correctColumnNamesList = new ArrayList<>();
            correctColumnNamesList.add(COLUMN_ID);
            for (String columnName : columnsArray) {
                if (columnNames.contains(columnName)) {
                    correctColumnNamesList.add(columnName);
                } else if (childColumnNames.contains(columnName)) {
                    requestedChildColumnNames.add(columnName);
                } else {
                    Log.w("test", "no such column: " + columnName);
                }
            }
        }
        JSONArray result = new JSONArray();
        Cursor c;
        String limitClause = null;
        // SQLite's "offset,limit" form, e.g. offset 20 and limit 10 give "20,10"; an offset
        // without a limit is ignored.
        if (limit != null && offset != null) {
            limitClause = offset + "," + limit;
        } else if (limit != null) {
            limitClause = "" + limit;
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        String orderClause = null;
        // e.g. sort_field "name" with desc "DESC" gives "name DESC"; with desc null only the field
        // name is used.
        if (!TextUtils.isEmpty(sort_field)) {
            orderClause = sort_field + " " + desc;
        }
        if (correctColumnNamesList != null) {
            c = getReadableDatabase().query(newTableName,
                    correctColumnNamesList.toArray(new String[]{}),
                    where, null, null, null,
                    orderClause, limitClause);
        } else {
            if (!TextUtils.isEmpty(orderClause)) {
                // Without only, ordered queries go through dbHelper.getCursorWithOrder instead of
                // a plain query.
                c = dbHelper.getCursorWithOrder(newTableName, sort_field, where, orderClause, limitClause, desc);
            } else {
                c = getReadableDatabase().query(newTableName, null, where,
                        null, null, null,
                        orderClause, limitClause);
            }
        }
        // Only ids are collected here; createTableIfNotExists puts _l_id first, so column 0 is the
        // id in the full-column query too.
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                ids.add(c.getLong(0));
                c.moveToNext();
            }
        }
        c.close();
        // Column types are keyed "table.column" and guide how getValueFromCursor reads each value.
        HashMap<String, String> valueTypesHashMap = dbHelper.getValueTypes(newTableName, columnNamesMap);
        // Each id is rebuilt by its own restoreObject query, with the only-filtered columns when
        // only is given.
        for (Long id : ids)
            result.put(restoreObject(COLUMN_ID, Long.toString(id), newTableName, only != null ? correctColumnNamesList : columnNames,
                    only != null ? requestedChildColumnNames : childColumnNames, relations, columnNamesMap, childColumnNamesHashMap, valueTypesHashMap));
        return result;
    }

    /**
     * Loads the row where column `where` equals value and turns it into a JSONObject: plain
     * columns become fields, and each child table becomes a value, object or array by relation
     * kind. Null columns are left out. Returns null if a plain value cannot be read. Null columns
     * or childColumns fall back to the table's full lists.
     */
    public static JSONObject restoreObject(
            String where, String value, String tableName, List<String> columns, List<String> childColumns,
            HashMap<String, String> relationsHashmap, HashMap<String, String[]> columnNamesTablesMap,
            HashMap<String, String[]> childColumnsTableMap, HashMap<String, String> valueTypesHashMap)
            throws JSONException {
        String[] columnNamesArray = columnNamesTablesMap.get(tableName);
        String[] childColumnsArray = childColumnsTableMap.get(tableName);
        columnNamesArray = columnNamesArray == null ? new String[]{} : columnNamesArray;
        childColumnsArray = childColumnsArray == null ? new String[]{} : childColumnsArray;
        if (columns == null) {
            columns = Arrays.asList(columnNamesArray);
        }
        if (childColumns == null) {
            childColumns = Arrays.asList(childColumnsArray);
        }
        JSONObject result = new JSONObject();
        String[] projection = columns.toArray(new String[]{});
        // value is bound as a selection argument, so it needs no escaping.
        Cursor curs = getReadableDatabase().query(tableName, projection, where + " = ?",
                new String[]{value}, null, null, null);
        if (curs.moveToFirst()) {
            for (int i = 0; i < projection.length; i++) {
                // Any column containing "_l_id" is skipped, which hides both the local id and the
                // parent link columns from the JSON.
                if (!projection[i].contains(COLUMN_ID)) {
                    if (columns.contains(projection[i]) && !curs.isNull(i)) {
                        try {
                            result.put(projection[i],
                                    dbHelper.getValueFromCursor(valueTypesHashMap.get(tableName + "." + projection[i]), curs, i));
                        } catch (Exception e) {
                            e.printStackTrace();
                            curs.close();
                            return null;
                        }
                    }
                }
            }
            String[] arrayC = childColumns.toArray(new String[childColumns.size()]);
            for (int i = 0; i < arrayC.length; i++) {
                if (childColumns.contains(arrayC[i])) {
                    // Child rows are selected by this row's id read from column 0, through the
                    // "<table>_l_id" link column.
                    Cursor curs2 = getReadableDatabase().query(createTableName(arrayC[i]), null, tableName + "_l_id = " + curs.getLong(0), null,
                            null, null, null);

                    String relationValue = relationsHashmap.get(tableName + "." + arrayC[i]);

                    // A fresh cursor starts before the first row, so each moveToNext loop below
                    // visits every child row.
                    if (curs2.getCount() > 1) {
                        JSONArray array = new JSONArray();
                        // Value-array tables hold the value in a column named after the table
                        // itself, matching how insertObject wraps scalars.
                        if (RELATION_ARRAY_VALUES.equals(relationValue)) {
                            while (curs2.moveToNext()) {
                                array.put(dbHelper.getValueFromCursor(valueTypesHashMap.get(arrayC[i] + "." + arrayC[i]),
                                        curs2, curs2.getColumnIndexOrThrow(arrayC[i])));
                            }

                        } else {
                            while (curs2.moveToNext()) {
                                // Nested objects are rebuilt recursively with the same where
                                // column, normally _l_id, and the child row's id.
                                array.put(restoreObject(where, Long.toString(curs2.getLong(0)), createTableName(arrayC[i]),
                                        null, null, relationsHashmap, columnNamesTablesMap, childColumnsTableMap, valueTypesHashMap));
                            }
                        }
                        result.put(arrayC[i], array);
                    } else {
                        // With zero child rows moveToFirst fails and the reads below throw, which
                        // the catch turns into [] for array relations or JSON null for object
                        // relations; a relation kind missing from the map adds nothing.
                        curs2.moveToFirst();
                        try {
                            if (RELATION_ARRAY_VALUES.equals(relationValue)) {
                                // A single row of an array relation is still returned as a
                                // one-element array.
                                putArrayIntoJson(curs2.getString(curs2.getColumnIndexOrThrow(arrayC[i])), result, arrayC[i]);
                            } else if (RELATION_OBJECT.equals(relationValue)) {
                                result.put(arrayC[i], restoreObject(where, Long.toString(curs2.getLong(0)),
                                        createTableName(arrayC[i]), null, null, relationsHashmap, columnNamesTablesMap,
                                        childColumnsTableMap, valueTypesHashMap));
                            } else {
                                putArrayIntoJson(restoreObject(where, Long.toString(curs2.getLong(0)),
                                        createTableName(arrayC[i]), null, null, relationsHashmap, columnNamesTablesMap,
                                        childColumnsTableMap, valueTypesHashMap), result, arrayC[i]);
                            }
                        } catch (Exception e) {
                            if (RELATION_ARRAY_VALUES.equals(relationValue) || RELATION_ARRAY.equals(relationValue)) {
                                result.put(arrayC[i], new JSONArray());
                            } else if (RELATION_OBJECT.equals(relationValue)) {
                                result.put(arrayC[i], JSONObject.NULL);
                            }
                        }
                    }
                    curs2.close();
                }
            }
        }
        curs.close();

        return result;
    }

    /**
     * Wraps a single value in a one-element array, e.g. ("x", obj, "tags") sets obj.tags to ["x"].
     */
    private static void putArrayIntoJson(Object value, JSONObject jsonObject, String key) throws JSONException {
        JSONArray jar = new JSONArray();
        jar.put(value);
        jsonObject.put(key, jar);
    }

    /**
     * Creates a table with only the id, UUID and updated_date columns and registers it with
     * dbHelper; every other column is added later by addField.
     */
    private static void createTableIfNotExists(String tableName) {
        StringBuilder createQB = new StringBuilder();
        createQB.append("create table if not exists ");
        createQB.append(tableName);
        createQB.append("(" + COLUMN_ID + " integer primary key autoincrement,")
                .append(COLUMN_UUID + " text not null,")
                .append(COLUMN_UPDATED_DATE + " integer not null")
                .append(");");
        getWritableDatabase().execSQL(createQB.toString());
        dbHelper.addTable(tableName);
    }

    /**
     * Adds columnName when columnNames does not list it, typed from data's Java class: Integer or
     * Long as INTEGER, Double as REAL, String as TEXT, anything else with no declared type. Errors
     * are printed and swallowed, so a column that already exists but is missing from a stale list
     * does not stop the insert.
     */
    public static void addField(String tableName, String columnName, String[] columnNames, Object data) {
        boolean isColumnExists = Arrays.asList(columnNames).contains(columnName);
        try {
            if (!isColumnExists) {
                String addQuery = "ALTER TABLE " + tableName + " ADD " + columnName;
                if (data instanceof Integer || data instanceof Long) {
                    addQuery = addQuery + " INTEGER";
                } else if (data instanceof Double) {
                    addQuery = addQuery + " REAL";
                } else if (data instanceof String) {
                    addQuery = addQuery + " TEXT";
                }
                getWritableDatabase().execSQL(addQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts every object of arr in one transaction at top level. Returns a JSONArray of {UUID}
     * objects on success; on any exception the transaction ends without success, so all rows roll
     * back, and an error object is returned instead: a BridgeError as thrown, 4014 for a missing
     * table, or 4002 for anything else.
     */
    public static Object insertObjectArray(JSONArray arr, String table_name, String keyFromClient,
                                           boolean ignoreExist, boolean flagFromClient, boolean createIfNotExists) {
        Object result = null;
        try {
            getWritableDatabase().beginTransaction();
            JSONArray arrayValue = new JSONArray();
            result = arrayValue;
            for (int i = 0; i < arr.length(); i++) {
                // Passing table_name as parent_name makes insertObject write the row; the column
                // and relation maps are fetched again for each element.
                Object value = insertObject(arr.getJSONObject(i), table_name, 0, table_name, keyFromClient, ignoreExist,
                        flagFromClient, createIfNotExists, dbHelper.getColumnNamesMap(table_name), dbHelper.getRelationsMap(table_name));
                // insertObject returns a String for a new row and a List of UUIDs when it updated
                // existing rows instead.
                if (value instanceof String) {
                    JSONObject obj = new JSONObject();
                    obj.put(COLUMN_UUID, value.toString());
                    arrayValue.put(obj);
                } else {
                    List<String> uuidArray = (List<String>) value;
                    for (String uuid : uuidArray) {
                        JSONObject obj = new JSONObject();
                        obj.put(COLUMN_UUID, uuid);
                        arrayValue.put(obj);
                    }
                }
            }
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
            dbHelper.getColumnNames(table_name);
        } catch (Exception e) {
            e.printStackTrace();
            getWritableDatabase().endTransaction();
            if (e instanceof BridgeError) {
                return e;
            }
            if (e.toString().contains("no such table")) {
                return BridgeLocalstore.DB_ERRORS.get(4014);
            } else {
                return BridgeLocalstore.DB_ERRORS.get(4002);
            }
        }
        return result;
    }


    /**
     * Reports an operation's result, or the exception it failed with.
     */
    public interface DBActionCallback {
        void done(Object result, Exception e);
    }

    public LocalStoreUtils getDbHelper() {
        return dbHelper;
    }

    /**
     * Builds the runnable for the bridge action and starts it on a new thread once its data and
     * where are known: directly from the request, from page variables via MainActivity, or from a
     * stored scheduler entry.
     */
    @Override
    public void doAction(Bridge bridge, long scheduler_id) {
        LocalStorageRunnables.AbstractRunnable myRunnable = getRunnableByBridge(bridge, scheduler_id);
        if (myRunnable instanceof LocalStorageRunnables.DeleteRunnable) {

            IHelper.log("bingo");
        }
        // The variable name is read from "val", with "var" as fallback.
        String sqlExpression = bridge.getQuerysMap().get("val");
        if (TextUtils.isEmpty(sqlExpression)) {
            sqlExpression = bridge.getQuerysMap().get("var");
        }
        String whereCase = bridge.getQuerysMap().get("where");
        final String data = bridge.getQuerysMap().get("js_value");
        // With no variable name, and either no where or inline js_value given, the runnable starts
        // at once with the inline data, if any.
        if (TextUtils.isEmpty(sqlExpression) && (TextUtils.isEmpty(whereCase) || !TextUtils.isEmpty(data))) {
            if (!TextUtils.isEmpty(data)) {
                myRunnable.setData(data);
            }
            new Thread(myRunnable).start();
        } else if (scheduler_id == 0) {
            if (!TextUtils.isEmpty(whereCase)) {
                whereCase = "window." + whereCase;
            } else {
                whereCase = "\"\"";
            }
            if (!TextUtils.isEmpty(sqlExpression)) {
                sqlExpression = "window." + sqlExpression;
            } else {
                sqlExpression = "\"\"";
            }
            ((MainActivity) baseContext).getVariable(sqlExpression, whereCase, new UniversalJSCallback() {
                @Override
                public void onVariableGot(String valueFromJS, String where) {
                    log("variable = " + valueFromJS);
                    myRunnable.setData(valueFromJS);
                    if (!TextUtils.isEmpty(where)) {
                        try {
                            JSONObject json = new JSONObject(where);
                            myRunnable.setWhere(json.getString("sql"));
                        } catch (JSONException e) {
                            // Builds the same LocalStore error message as the scheduler branch,
                            // with code 4002 and the bridge's cid appended.
                            String errorString = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}",
                                    "LocalStore",
                                    bridge.getAction(),
                                    4002,
                                    BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(),
                                    bridge.generateCid());
                            MDbHelper.this.postMessage(errorString, 0L);
                            return;
                        }
                    }
                    new Thread(myRunnable).start();
                }
            });
        } else { // for scheduler
            Scheduler scheduler = null;
            try {
                // Scheduled: data and where come from the scheduler's variable_values, keyed by
                // its progress as a string, e.g. progress 2 reads key "2".
                scheduler = Scheduler.fromCursor(dbHelper.getSchedulerById(scheduler_id));
                JSONObject tempObj = scheduler.getVariable_values().getJSONObject(String.valueOf(scheduler.getProgress()));
                String varString = tempObj.optString("variable");
                String where = tempObj.optString("where");
                if (!TextUtils.isEmpty(varString))
                    myRunnable.setData(varString);
                if (!TextUtils.isEmpty(where))
                    myRunnable.setWhere(where);
                new Thread(myRunnable).start();
            } catch (JSONException e) {
                // JSON failures are posted with the scheduler id so the reply is tied to that
                // scheduled run.
                String errorString = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}",
                        "LocalStore",
                        bridge.getAction(),
                        4002,
                        BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(),
                        bridge.generateCid());
                postMessage(errorString, scheduler_id);
            }
        }
    }

    /**
     * Matches insert, select, delete and update case-insensitively; any other action yields null.
     */
    private LocalStorageRunnables.AbstractRunnable getRunnableByBridge(Bridge bridge, long scheduler_id) {
        LocalStorageRunnables.AbstractRunnable runnable = null;
        if (bridge.getAction().equalsIgnoreCase("insert")) {
            runnable = new LocalStorageRunnables.InsertRunnable(bridge, this, scheduler_id);
        } else if (bridge.getAction().equalsIgnoreCase("select")) {
            runnable = new LocalStorageRunnables.SelectRunnable(bridge, this, scheduler_id);
        } else if (bridge.getAction().equalsIgnoreCase("delete")) {
            runnable = new LocalStorageRunnables.DeleteRunnable(bridge, this, scheduler_id);
        } else if (bridge.getAction().equalsIgnoreCase("update")) {
            runnable = new LocalStorageRunnables.UpdateRunnable(bridge, this, scheduler_id);
        }
        return runnable;
    }

    /**
     * A resource value of 0 disables local storage: a toast is shown and false is returned.
     */
    @Override
    public boolean checkPermissions() {
        if (baseContext.getResources().getInteger(R.integer.config_is_local_storage_available) == 0) {
            Toast.makeText(baseContext, "You don't have subscription for this update. " +
                    "Please contact Northwind Apps for subscription.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the name unchanged, so SQL table names equal the JSON field names passed in.
     */
    public static String createTableName(String tableName) {
        return tableName;
    }

}
