/*
 * Runs stored schedules of bridge strings from an Android service. onCreate builds a pool of ten
 * threads and queues a check for every stored scheduler, and onStartCommand queues a check for the
 * one scheduler id in its intent. checkScheduler is synchronized on the service. It decides
 * whether the schedule has ended, advances the stored progress index, posts the current bridge to
 * a Handler and re-arms an alarm aimed at SchedulerReceiver. currentRunningSchedulers is shared by
 * the pool threads and marks schedulers whose bridge sequence was started by an alarm and has not
 * yet passed its last bridge.
 */
package no.valritia.ntl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeController;
import no.valritia.ntl.bridge.BridgeScheduler;
import no.valritia.ntl.bridge.entity.Scheduler;
import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONException;

public class SchedulerService extends Service {
	private final static int KEEP_ALIVE_TIME = 1;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private final static int MAX_POOL_SIZE = 10;
	/**
	 * Unbounded queue, so with the core and maximum size both at ten, extra checks wait here
	 * instead of being rejected.
	 */
	private BlockingQueue<Runnable> workQueue;
	LocalStoreUtils dbHelper;
	ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Only read or changed inside the synchronized checkScheduler, so pool threads never touch it
	 * at the same time.
	 */
	Set<Long> currentRunningSchedulers;
	/**
	 * Created with no looper argument, so it binds to the thread that constructs the service;
	 * doBridge runs there. A JSONException from reading the bridge string is printed and the step
	 * is dropped.
	 */
	Handler runBridgeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				doBridge((Scheduler)msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public class SchedulerBinder extends Binder {
		public SchedulerService getService() {
			// Return this instance so clients can call public methods
			return SchedulerService.this;
		}
	}
	IBinder schedulerBinder = new SchedulerBinder();
	/**
	 * Set true in onCreate and false in onDestroy; public so a bound client reached through
	 * SchedulerBinder can read it.
	 */
	public boolean isStarted = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			// An absent extra yields 0, so an id of 0 queues nothing.
			final long id = intent.getLongExtra(BridgeScheduler.EXTRA_ID, 0);
			// True makes checkScheduler count one more bridge as done and move on to the next one
			// in the sequence.
			final boolean notFromAlarm = intent.getBooleanExtra(BridgeScheduler.EXTRA_NOT_FROM_ALARM, false);
			if (id != 0){
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						checkSchedulers(id, notFromAlarm);
					}
				};
				// The database read and the check run on a pool thread rather than on the thread
				// that delivered the intent.
				threadPoolExecutor.execute(runnable);
			}			
		}
		// With START_STICKY the system may recreate the service and call this with a null intent,
		// which is why the null check above is needed.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return schedulerBinder;
	}
	
	@Override
	public void onCreate() {
		workQueue = new LinkedBlockingQueue<Runnable>();
        // Keep-alive only affects threads above the core size, and none are ever created here, so
        // the pool holds at most ten threads.
        threadPoolExecutor = new ThreadPoolExecutor(
            MAX_POOL_SIZE,   
            MAX_POOL_SIZE,    
            KEEP_ALIVE_TIME,  
            KEEP_ALIVE_TIME_UNIT,
            workQueue);	
        isStarted = true;
        currentRunningSchedulers = new HashSet<Long>();
        dbHelper = LocalStoreUtils.getInstance(getApplicationContext());
        Cursor cursor = dbHelper.getAllSchedulers();
        if (cursor.moveToFirst()){
			while (!cursor.isAfterLast()) {
				// The Scheduler is built from the cursor before it is queued, because the cursor
				// is closed after the loop and the task keeps only the built object.
				final Scheduler scheduler = Scheduler.fromCursor(cursor);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Passing false makes each stored schedule, after a restart, either stop,
						// start its current bridge, or re-arm its alarm.
						checkScheduler(scheduler, false);
					}
				};
				threadPoolExecutor.execute(runnable);
				cursor.moveToNext();
			}		
        }
        cursor.close();

		super.onCreate();
	}
	@Override
	public void onDestroy() {
		IHelper.log("service destroyed");
		isStarted = false;
		// Queued checks still finish, but new execute calls are refused after this.
		threadPoolExecutor.shutdown();
		super.onDestroy();
	}
	
	/**
	 * If no row matches the id, nothing happens. The cursor is closed whether or not a row was
	 * found.
	 */
	public void checkSchedulers(long id, boolean notFromAlarm){
		Cursor cursor = dbHelper.getSchedulerById(id);
		if (cursor != null && cursor.moveToFirst()){
			Scheduler scheduler = Scheduler.fromCursor(cursor);
			checkScheduler(scheduler, notFromAlarm);
		}		
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Example of the count rule: with start 1000, period 500, count 3 and now 2600, 1600/500 is at
	 * least 3, so the schedule counts as finished. A count of 0 skips that rule, leaving only
	 * end_time and missing bridges.
	 */
	public synchronized void checkScheduler(Scheduler scheduler, boolean notFromAlarm){
		boolean timeFinished;
		long currentTime = System.currentTimeMillis();
		IHelper.log("checkScheduler " + scheduler.getId() + " time = " + currentTime + " start = " + scheduler.getStart_time() + " not_from_alarm = " + notFromAlarm);
		if (scheduler.getBridges() == null){
			timeFinished = true;
		}
		else if (scheduler.getEnd_time() < currentTime){
			timeFinished = true;
		}
		else if (scheduler.getCount() > 0 && (currentTime - scheduler.getStart_time()) / scheduler.getPeriod() >= scheduler.getCount()){
			timeFinished = true;
		}
		else {
			timeFinished = false;
		}
		// A completion call records that the bridge at the old index has run, in memory and in the
		// progress column.
		if (notFromAlarm){	
			scheduler.setProgress(scheduler.getProgress()+1);
			dbHelper.updateColumn(scheduler.getProgress(), scheduler.getId(), BridgeScheduler.COLUMN_PROGRESS);
			IHelper.log("resp = " + scheduler.getResult_of_last_bridges());	
		}
		// The sequence is done, or there are no bridges. The scheduler is unmarked and, unless
		// time is up, its stored progress goes back to 0 and the next period is armed.
		if (scheduler.getBridges() == null || scheduler.getBridges().length() <= scheduler.getProgress()){
			currentRunningSchedulers.remove(scheduler.getId());
			if (timeFinished){
				return;
			}			
			dbHelper.updateColumn(0, scheduler.getId(), BridgeScheduler.COLUMN_PROGRESS);
			setAlarm(scheduler, currentTime);						
		}
		else {
			// An alarm after the schedule has ended starts nothing, while a completion call still
			// runs the remaining bridges of a sequence already begun.
			if (timeFinished && !notFromAlarm){
				return;
			}
			// An alarm that arrives while the sequence is still in progress only re-arms, so the
			// sequence is not restarted from its current step.
			if (currentRunningSchedulers.contains(scheduler.getId()) && !notFromAlarm){
				setAlarm(scheduler, currentTime);
				return;
			}
			if (!notFromAlarm){
				currentRunningSchedulers.add(scheduler.getId());
			}
			// The bridge at the current progress runs on the Handler's thread, while this thread
			// goes on to arm the next alarm.
			Message msg = runBridgeHandler.obtainMessage();
			msg.obj = scheduler;
			runBridgeHandler.sendMessage(msg);
			setAlarm(scheduler, currentTime);
		}
	}
	
	/**
	 * The request code is the id cast to int and the flag is FLAG_UPDATE_CURRENT, so each
	 * scheduler id has one pending alarm and each call replaces the previous one.
	 */
	public void setAlarm(Scheduler scheduler, long currentTime) {
		AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(AppApplication.getInstance().getApplicationContext(), SchedulerReceiver.class);
	    intent.putExtra(BridgeScheduler.EXTRA_ID, scheduler.getId());
	    PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 
	           (int) scheduler.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Picks the first start_time plus k periods that is not earlier than now. Start 1000,
	    // period 500: now 2600 gives 3000, and now 2500 gives 2500.
	    long wakeUpTime = scheduler.getStart_time();
	    while (currentTime > wakeUpTime){
	    	wakeUpTime += scheduler.getPeriod();
	    }
	    // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
	    alarms.set(AlarmManager.RTC_WAKEUP, wakeUpTime, pIntent); 
	}
	
	/**
	 * Logs ten times, 500 ms apart, blocking the calling thread for about five seconds.
	 */
	public void runForId(Scheduler scheduler){
		for (int i = 0 ; i < 10; i++){
			Log.i("test", "hi from " + scheduler.getId() + " progress = " + scheduler.getProgress() + " i = " + i);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void doBridge(Scheduler scheduler) throws JSONException{
		// Turns encoded "%26" back into "&" before parsing, so those ampersands become query
		// separators in the Bridge.
		String bridgeString = scheduler.getBridges().getString(scheduler.getProgress()).replace("%26", "&");
		Bridge bridge = Bridge.getBridge(bridgeString);
		BridgeController bridgeCon = new BridgeController(bridge, getApplicationContext());
		bridgeCon.doBridge(scheduler.getId());
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		IHelper.log("unbind");
		return super.onUnbind(intent);
	}
}
