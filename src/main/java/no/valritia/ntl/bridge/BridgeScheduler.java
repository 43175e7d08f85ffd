/*
 * Constant names for the scheduler bridge host, for its query keys and actions, for the
 * scheduler_table columns, and for the intent extras that SchedulerService reads.
 */
package no.valritia.ntl.bridge;

public class BridgeScheduler extends Bridge {
	public static final String TYPE_SCHEDULER = "scheduler";
	/**
	 * onStartCommand reads this as a long with a default of 0, and 0 queues no check.
	 */
	public static final String EXTRA_ID = "extra_id";
	/**
	 * Read with a default of false; true tells checkScheduler to count one bridge as done before
	 * going on.
	 */
	public static final String EXTRA_NOT_FROM_ALARM = "extra_not_from_alarm";
	public static final String TABLE_SCHEDULER = "scheduler_table";
	public static final String PERIOD = "period";
	public static final String COUNT = "count";
	public static final String START = "start";
	public static final String END = "end";
	public static final String ID = "_id";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DELETE = "delete";
	public static final String TYPE = "type";
	public static final String VARIABLE_VALUES = "variable_values";
	public static final String BRIDGES = "bridges";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BRIDGES = "bridges";
	public static final String COLUMN_VARIABLE_VALUES = "variable_values";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_RESULT_OF_LAST_BRIDGE = "result_of_last_bridges";
	/**
	 * The index, within the bridges array, of the bridge to run next. SchedulerService adds one
	 * after each completion and stores 0 again once the index passes the end.
	 */
	public static final String COLUMN_PROGRESS = "progress";
	public static final String COLUMN_PERIOD = "period";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_COUNT = "count";
		
	public BridgeScheduler(String bridge) {
		super(bridge);
	}
}
