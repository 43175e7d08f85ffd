/*
 * Holds one stored scheduler row as plain fields. fromCursor builds an instance by reading columns
 * by name from the cursor's current row, so the cursor must already be moved onto a row. Two of
 * those columns hold JSON text and are parsed into JSONArray and JSONObject values. When that text
 * is not valid JSON, the parse error is swallowed and the field is left null rather than failing
 * the whole row. The public constructor lets a caller build the same state directly without a
 * cursor.
 */
package no.valritia.ntl.bridge.entity;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scheduler {
    /**
     * These fields have no access modifier, so other classes in this package can read and write
     * them directly without going through the getters and setters.
     */
    long id;
    String type;
    long start_time;
    long end_time;
    JSONArray bridges;
    int period;
    int count;
    int progress;
    String result_of_last_bridges;
    JSONObject variable_values;

    /**
     * This constructor is private, so the only way to get an empty instance is through fromCursor,
     * which fills every field from the row.
     */
    private Scheduler(){}

    public Scheduler(long id, String type, long start_time, long end_time, JSONArray bridges, int period, int count, int progress, String result_of_last_bridges, JSONObject variable_values) {
        this.id = id;
        this.type = type;
        this.start_time = start_time;
        this.end_time = end_time;
        this.bridges = bridges;
        this.period = period;
        this.count = count;
        this.progress = progress;
        this.result_of_last_bridges = result_of_last_bridges;
        this.variable_values = variable_values;
    }

    /**
     * Each column is found with getColumnIndex on its name, so the order of the columns in the
     * query does not matter, only their names.
     */
    public static Scheduler fromCursor(Cursor cursor){
        Scheduler scheduler = new Scheduler();
        scheduler.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        scheduler.setType(cursor.getString(cursor.getColumnIndex("type")));
        scheduler.setStart_time(cursor.getLong(cursor.getColumnIndex("start_time")));
        scheduler.setEnd_time(cursor.getLong(cursor.getColumnIndex("end_time")));
        // Starts as null so that invalid JSON in the bridges column leaves getBridges returning
        // null. Callers must check for null before iterating.
        JSONArray bridges = null;
        try {
            bridges = new JSONArray(cursor.getString(cursor.getColumnIndex("bridges")));
        } catch (JSONException e) {}
        scheduler.setBridges(bridges);
        scheduler.setPeriod(cursor.getInt(cursor.getColumnIndex("period")));
        scheduler.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        scheduler.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
        scheduler.setResult_of_last_bridges(cursor.getString(cursor.getColumnIndex("result_of_last_bridges")));
        // Treated the same way as bridges: if the stored text is not a valid JSON object,
        // getVariable_values returns null.
        JSONObject variable_values = null;
        try {
            variable_values = new JSONObject(cursor.getString(cursor.getColumnIndex("variable_values")));
        } catch (JSONException e) {}
        scheduler.setVariable_values(variable_values);
        return scheduler;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public JSONArray getBridges() {
        return bridges;
    }

    public void setBridges(JSONArray bridges) {
        this.bridges = bridges;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getResult_of_last_bridges() {
        return result_of_last_bridges;
    }

    public void setResult_of_last_bridges(String result_of_last_bridges) {
        this.result_of_last_bridges = result_of_last_bridges;
    }

    public JSONObject getVariable_values() {
        return variable_values;
    }

    public void setVariable_values(JSONObject variable_values) {
        this.variable_values = variable_values;
    }
}
