/*
 * Runnables that carry out LocalStore insert, update, select and delete requests from a Bridge
 * against the database behind MDbHelper, and post each outcome as a "bridge:" JSON message through
 * helper.postMessage with the scheduler id. The shared constructor reads the bridge's query map
 * once to fix the table, a where string and a cid suffix. Each run() then parses its input, calls
 * static MDbHelper operations and formats either a result or an error carrying a code and message.
 * Malformed JSON maps to error 4002. setData and setWhere only take effect when called before run.
 */
package no.valritia.ntl;

import android.text.TextUtils;

import java.util.List;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeError;
import no.valritia.ntl.bridge.BridgeLocalstore;
import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.helpers.MDbHelper;
import no.valritia.ntl.helpers.SyncHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageRunnables {

	/**
	 * Base for all four operations; it holds the request context that run() reads, and the
	 * subclasses add only run().
	 */
	public abstract static class AbstractRunnable implements Runnable {

		Bridge bridge;

		MDbHelper helper;
		/**
		 * Passed unchanged to every postMessage call made by the subclasses.
		 */
		long schedulerId;
		/**
		 * Generated once per runnable and concatenated directly before the closing brace of each
		 * posted message, after the result or error.
		 */
		String cidString;
		String table;
		String data;
		String where;

		public void setWhere(String where) {
			this.where = where;
		}

		public AbstractRunnable(Bridge bridge, MDbHelper helper, long schedulerId) {
			this.bridge = bridge;
			this.helper = helper;
			this.schedulerId = schedulerId;
			// If the query map has neither "object" nor "clean", table and data stay null.
			cidString = bridge.generateCid();
			if (bridge.getQuerysMap().containsKey("object")) {
				table = bridge.getQuerysMap().get("object");
				// The where string comes from the static MDbHelper.dbHelper, not from the helper
				// argument.
				data = MDbHelper.dbHelper.getWhereString(bridge);
			} else if (bridge.getQuerysMap().containsKey("clean")) {
				table =  bridge.getQuerysMap().get("clean");
				data = null;
			}
		}
		
		public void setData(String data) {
			this.data = data;
		}

	}

	public static class InsertRunnable extends AbstractRunnable {
		public InsertRunnable(Bridge bridge, MDbHelper helper, long schedulerId) {
			super(bridge, helper, schedulerId);
		}

		public void run() {
			try {
				JSONArray inserted = new JSONArray(data);
				// The array is validated against the "key" query before anything is written; a
				// non-null return is cast to BridgeError and reported instead of inserting.
				Exception checkException = MDbHelper.dbHelper.checkIfArrayIsCorrect(inserted, bridge.getQuerysMap().get("key"));
				if (checkException == null) {
					IHelper.log("insertObjectsArray");
					long start = System.currentTimeMillis();
					// Boolean.valueOf turns a missing or non-"true" "overwrite" value into false,
					// for example "yes" gives false.
					Object insert = MDbHelper.insertObjectArray(inserted, table, bridge.getQuerysMap().get("key"), Boolean.valueOf(bridge.getQuerysMap().get("overwrite")), true, true); 
					IHelper.log("inserted " +(System.currentTimeMillis() - start));
					// insertObjectArray returns one of three shapes: an exception, which is cast
					// to BridgeError, a JSONArray, or a list of strings. Each branch formats its
					// own shape.
					if(insert instanceof Exception) {
						BridgeError insertException = (BridgeError) insert;
						helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "insert", insertException.getErrorCode(), insertException.getErrorMessage(), cidString), schedulerId);
					} else if (insert instanceof JSONArray){
						// insert + cidString is string concatenation, so the array's JSON text is
						// followed directly by the cid suffix.
						helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "LocalStore", "insert", insert + cidString), schedulerId);
					} else {
						helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "LocalStore", "insert", SyncHelper.convertArrayListToString((List<String>) insert) + cidString), schedulerId);
					}
				} else {
					BridgeError insertException = (BridgeError) checkException;
					helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "insert", insertException.getErrorCode(), insertException.getErrorMessage(), cidString), schedulerId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "insert", 4002, BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(), cidString), schedulerId);
			}
		}

	}

	public static class UpdateRunnable extends AbstractRunnable {
		public UpdateRunnable(Bridge bridge, MDbHelper helper, long schedulerId) {
			super(bridge, helper, schedulerId);
			// where keeps the value data had at construction, so a later setData can replace the
			// payload without changing the filter.
			this.where = data;
		}

		public void run() {
			try {

				IHelper.log(" where = " + where);
				JSONArray inserted = new JSONArray(data);

				String insertOrUpdateString = bridge
						.getQuerysMap().get("insertorupdate");
				String overRideString = bridge.getQuerysMap().get(
						"overwrite");

				// A flag is true only when its value is non-empty and Boolean.valueOf accepts it:
				// "TRUE" gives true, while "1" or an absent key gives false.
				boolean overRide;
				if (TextUtils.isEmpty(overRideString)
						|| !Boolean.valueOf(overRideString)) {
					overRide = false;
				} else {
					overRide = true;
				}
				boolean insertOrUpdate;
				if (TextUtils.isEmpty(insertOrUpdateString)
						|| !Boolean.valueOf(insertOrUpdateString)) {
					insertOrUpdate = false;
				} else {
					insertOrUpdate = true;
				}

				// With no where, the whole array goes through insertObjectArray with a null key
				// and the third argument true. With a where, only the first element is applied as
				// an update.
				if (TextUtils.isEmpty(where)) {
					Object insert = MDbHelper.insertObjectArray(inserted, table,
							null, true, insertOrUpdate, overRide);
					if (insert instanceof Exception) {
						BridgeError insertException = (BridgeError) insert;
						helper.postMessage(
								String.format(
										"bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}",
										"LocalStore",
										"update",
										insertException.getErrorCode(),
										insertException.getErrorMessage(),
										cidString), schedulerId);
					} else if (insert instanceof JSONArray) {
						helper.postMessage(String
								.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
										"LocalStore", "update",
										insert + cidString), schedulerId);
					} else {
						helper.postMessage(
								String.format(
										"bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
										"LocalStore",
										"update",
										SyncHelper
												.convertArrayListToString((List<String>) insert)
												+ cidString), schedulerId);
					}
				} else {
					// An empty array throws JSONException here, before the inner try, so the outer
					// handler replies with 4002.
					JSONObject updated = inserted.getJSONObject(0);
					try {
						// The update runs inside a transaction that is marked successful before it
						// ends, so its writes commit together.
						helper.getDbHelper().getWritableDatabase()
								.beginTransaction();
						List<String> insert = MDbHelper
								.updateObject(updated,
										table, 0L, null, insertOrUpdate, where,
										overRide, helper.getDbHelper()
												.getColumnNamesMap(table),
										helper.getDbHelper().getRelationsMap(
												table));
						helper.getDbHelper().getWritableDatabase()
								.setTransactionSuccessful();
						helper.getDbHelper().getWritableDatabase()
								.endTransaction();

						// Each returned id is wrapped as an object, so ["a","b"] becomes
						// [{"UUID":"a"},{"UUID":"b"}].
						JSONArray result = new JSONArray();
						for (int i = 0; i < insert.size(); i++) {
							JSONObject object = new JSONObject();
							object.put("UUID", insert.get(i));
							result.put(object);
						}

						helper.postMessage(
								String.format(
										"bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
										"LocalStore",
										"update", result + cidString),
								schedulerId);

					} catch (Exception e) {
						// Ending the transaction without marking it successful discards its
						// writes. The inTransaction check skips the call when no transaction is
						// open.
						if (helper.getDbHelper().getWritableDatabase().inTransaction())
							helper.getDbHelper().getWritableDatabase().endTransaction();
						// A BridgeError is reported with its own code and message; any other
						// exception becomes error 4002.
						if (e instanceof BridgeError) {
							BridgeError insertException = (BridgeError) e;
							helper.postMessage(
									String.format(
											"bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}",
											"LocalStore",
											"update",
											insertException.getErrorCode(),
											insertException.getErrorMessage(),
											cidString), schedulerId);
						} else {
							helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "update", 4002, BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(), cidString), schedulerId);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				helper.postMessage(
						String.format(
								"bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}",
								"LocalStore",
								"update",
								4002,
								BridgeLocalstore.DB_ERRORS
										.get(4002)
										.getErrorMessage(), cidString),
						schedulerId);
			}
		}

	}

	public static class SelectRunnable extends AbstractRunnable {
		public SelectRunnable(Bridge bridge, MDbHelper helper, long schedulerId) {
			super(bridge, helper, schedulerId);
		}

		public void run() {
			// limit and skip stay null when their keys are absent. A non-numeric value throws
			// NumberFormatException, which is reported as 4002.
			Integer limit = null;
			Integer skip = null;
			try {
				if (bridge.getQuerysMap().get("limit") != null) {
					limit = Integer.valueOf(bridge.getQuerysMap().get(
							"limit"));
				}
				if (bridge.getQuerysMap().get("start") != null) {
					skip = Integer.valueOf(bridge.getQuerysMap().get(
							"start"));
				}
				String sortField = bridge.getQuerysMap().get("sort_field");
				String sort = bridge.getQuerysMap().get("sort");

				long startTime = System.currentTimeMillis();
				IHelper.log("start select objects where = " + where);
				// The filter is where when it is non-empty, otherwise the data string set at
				// construction or by setData.
				JSONArray selected = MDbHelper.selectObjects(table, TextUtils.isEmpty(where) ? data : where, null, limit,
						skip, sort, sortField);
				String result = selected.toString();
				IHelper.log("time for select = " + (System.currentTimeMillis() - startTime));
				// Only when result is non-null is a reply posted.
				if (result != null) {
					helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "LocalStore", "select", result + cidString), schedulerId);
				}
			} catch (JSONException | NumberFormatException e) {
				helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "select", 4002, BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(), cidString), schedulerId);
			}
		}

	}

	public static class DeleteRunnable extends AbstractRunnable {
		public DeleteRunnable(Bridge bridge, MDbHelper helper, long schedulerId) {
			super(bridge, helper, schedulerId);
		}

		public void run() {	            
			try {
				long startTime = System.currentTimeMillis();
				// Deletion uses the static MDbHelper.dbHelper database, while helper is used only
				// to post the reply.
				MDbHelper.dbHelper.getWritableDatabase().beginTransaction();

				JSONArray deleted;
				// If "val" or "var" is present, data is parsed as an array of items to delete.
				// Otherwise rows are deleted by a where string, together with the child column map
				// of the table.
				if (bridge.getQuerysMap().containsKey("val") || bridge.getQuerysMap().containsKey("var")) {
					deleted = MDbHelper.deleteObject(new JSONArray(data), table);
				} else {
					IHelper.log("where = " +  where);
					deleted = MDbHelper.deleteObject(TextUtils.isEmpty(where) ? data : where, table, MDbHelper.dbHelper.getChildColumnNamesMap(table));
				}
				MDbHelper.dbHelper.getWritableDatabase().setTransactionSuccessful();
				MDbHelper.dbHelper.getWritableDatabase().endTransaction();
				IHelper.log("deleted for "
						+ (System.currentTimeMillis() - startTime));
				helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "LocalStore", "delete", deleted.toString() + cidString), schedulerId);
			} catch (Exception e) {
				// The transaction ends without being marked successful, so a partial delete is
				// discarded, and every failure is reported as 4002.
				MDbHelper.dbHelper.getWritableDatabase().endTransaction();
				helper.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "LocalStore", "delete", 4002, BridgeLocalstore.DB_ERRORS.get(4002).getErrorMessage(), cidString), schedulerId);
			}
		}

	}

}
