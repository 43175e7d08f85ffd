/*
 * Serves the GPS actions of the bridge. doAction routes each request by action name to a one-shot
 * fix, the cached fix, a repeating fix every N seconds, a stream of fixes on movement, or a map
 * view of a stored coordinate. Results are formatted as bridge JSON strings and handed to
 * postMessage, and are also posted to submitTo when one is set. One singleton holds the
 * LocationManager, the listeners and a Handler that drives the periodic loop. The static timeDiff,
 * written by incoming fixes, lets that loop judge whether the cached fix is fresh.
 */
package no.valritia.ntl.helpers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeGPS;
import no.valritia.ntl.bridge.entity.Scheduler;
import no.valritia.ntl.utils.InternetUtils;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGPSHelper extends IHelper{
	
	private static MGPSHelper instance;
	private LocationManager locationManager;
	private Location myCurrentLocation;
	
	/**
	 * Milliseconds between the device clock and the time stamp of the latest fix, written by the
	 * one-shot and periodic listeners; doHandlerAction subtracts it when judging a fix's age, so a
	 * constant clock offset is not counted as age.
	 */
	public static long timeDiff = 0l;

	
	/**
	 * Overwrites the shared static baseContext on every call, even when the instance exists, so
	 * later dialogs, toasts and broadcasts use the latest context; the LocationManager is taken
	 * only once, from the first call's context.
	 */
	public static MGPSHelper getInstance(Context context) {
		baseContext = context;
		if (instance == null) {
			instance = new MGPSHelper();
		}
		return instance;
	}
	
	private MGPSHelper() {
		locationManager = (LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Registers a new listener for each call. The first GPS fix is reported as a current_location
	 * result and the listener then unregisters itself, so each call yields at most one answer, and
	 * none if no fix arrives.
	 */
	public void getCurrentLocation(final String submitTo, final String cid, final long schedulerId) {
		LocationListener locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		        log("getCurrentLocation location changed");
		        timeDiff = System.currentTimeMillis() - location.getTime();
		        String res = String.format(resultJson, location.getLatitude(), location.getLongitude());
		        String cidString = Bridge.generateCidString(cid);
		        String resultString = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "GPS",
		        		"current_location", res + cidString);
		        postMessage(resultString, schedulerId);
		        if (submitTo != null) {
					InternetUtils.postResponce(resultString, submitTo);
				}
		        locationManager.removeUpdates(this);
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {}
		    public void onProviderEnabled(String provider) {}
		    public void onProviderDisabled(String provider) {}
		  };
		  log("requestLocUpdate");
		locationManager.requestLocationUpdates(
		        LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	/**
	 * Answers at once from the cached GPS fix without turning on the receiver; with no cached fix
	 * it posts error 2002 and, unlike the success branch, sends nothing to submitTo.
	 */
	public void getLastKnownLocation(String submitTo, String cid, long schedulerId) {
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			String cidString = Bridge.generateCidString(cid);
			String res = String.format(resultJson, location.getLatitude(), location.getLongitude());
			String response = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "GPS",
					"last_known", res + cidString);
			postMessage(response, schedulerId);
			if (submitTo != null) {
				InternetUtils.postResponce(response, submitTo);
			}
		} else {
			String cidString = Bridge.generateCidString(cid);
			postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "GPS",
					"last_known", BridgeGPS.GPS_ERRORS.get(2002).getErrorCode(),
					BridgeGPS.GPS_ERRORS.get(2002).getErrorMessage(), cidString), schedulerId);
		}
	}
	
	/**
	 * Period in seconds of the repeating loop. getHandlerMessage reads it for every round, so a
	 * later getLocationWithPeriod call changes the interval of a loop already running.
	 */
	private static int currentPeriod = 0;
	private String onChangeSubmitTo;
	private String onChangeCid;
	private final int FLAG_STOP_HANDLER = -1;
	/**
	 * Built at construction, before any on_change request, so it holds a null cid and submitTo
	 * until getLocationOnChange replaces it.
	 */
	private OnChangeListener locationOnChangeListener= new OnChangeListener(0);
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the helper. msg.what carries the period and the Bundle carries submitTo, cid and the
	 * scheduler id; each message schedules one doHandlerAction after period seconds, and that
	 * round sends the next message.
	 */
	Handler periodHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int period = msg.what;
			final Bundle data = msg.getData();
			if (period != FLAG_STOP_HANDLER)
			{
				periodHandler.postDelayed(new Runnable() {
					
					public void run() {
						final String cid = data.getString("cid");
						final String submitTo = data.getString("submitTo");
						final long schedulerId = data.getLong("_id");
						doHandlerAction(submitTo, cid, schedulerId);
					}
				}, period*1000);
			} else {
				// A null token removes every pending callback and message, so no round remains to
				// send the next message and the loop ends.
				periodHandler.removeCallbacksAndMessages(null);		    
			}	        
		}
	};
	
	/**
	 * The cid and submitTo fields must be set before the new OnChangeListener is built, because
	 * its constructor copies them. The old listener is unregistered first, so only one on_change
	 * stream runs per helper.
	 */
	public void getLocationOnChange(String submitTo, String cid, long schedulerId) {
		this.onChangeSubmitTo = submitTo;
		this.onChangeCid = cid;
		locationManager.removeUpdates(locationOnChangeListener);
		locationOnChangeListener = new OnChangeListener(schedulerId);
		locationManager.requestLocationUpdates(
		        LocationManager.GPS_PROVIDER, 0, 10, locationOnChangeListener);
	}
	
	/**
	 * Packs the loop arguments into a Message whose what is the current period; for a period of 5
	 * the next round runs 5000 ms after handleMessage sees it.
	 */
	private Message getHandlerMessage(String submitTo, String cid, long schedulerId) {
		Message msg = new Message();
		msg.what = currentPeriod;
		Bundle bundle = new Bundle();
		bundle.putString("submitTo", submitTo);
		bundle.putString("cid", cid);
		bundle.putLong("_id", schedulerId);
		msg.setData(bundle);
		return msg;
	}
	
	/**
	 * One round of the loop: a fresh cached fix is reported and the next round scheduled; a stale
	 * or missing fix is not reported, and only the next round is scheduled.
	 */
	private void doHandlerAction(String submitTo, String cid, long schedulerId) {
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Age minus the clock offset must be at most 120000 ms. Example: a fix stamped 150000 ms
		// ago with timeDiff 40000 gives 110000 and counts as fresh; with timeDiff 0 it would be
		// skipped.
		if (location != null && System.currentTimeMillis() - location.getTime() - timeDiff <= 2 * 60 * 1000) {
			locationManager.requestLocationUpdates(
			        LocationManager.GPS_PROVIDER, 0, 0, locationWithPeriodListener);
			if (location != null) {
				String cidString = Bridge.generateCidString(cid);
				String res = String.format(resultJson, location.getLatitude(), location.getLongitude());
				String resultString = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "GPS",
						"current_location", res + cidString);
				postMessage(resultString, schedulerId);
			    if (submitTo != null) {
					InternetUtils.postResponce(resultString, submitTo);
				} 
			    periodHandler.sendMessage(getHandlerMessage(submitTo, cid, schedulerId));
			} else {
				String cidString = Bridge.generateCidString(cid);
				postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "GPS",
						BridgeGPS.GPS_ERRORS.get(2002).getErrorCode(),
						BridgeGPS.GPS_ERRORS.get(2002).getErrorMessage(), cidString), schedulerId);
			}
		} else {
			periodHandler.sendMessage(getHandlerMessage(submitTo, cid, schedulerId));
		}
	}
	
	/**
	 * Registers the listener that refreshes timeDiff, then runs the first round after period
	 * seconds; later rounds come from periodHandler. A second call while a loop runs starts
	 * another chain of rounds beside the first.
	 */
	public void getLocationWithPeriod(final int period, final String submitTo, final String cid, final long schedulerId) {
		log("getLocationWithPeriod");
		currentPeriod = period;
		locationManager.requestLocationUpdates(
		        LocationManager.GPS_PROVIDER, 0, 0, locationWithPeriodListener);
		periodHandler.postDelayed(new Runnable() {
			public void run() {
				doHandlerAction(submitTo, cid, schedulerId);
			}
		}, period*1000);
	}

	/**
	 * Records the clock offset from the first fix after registration, then unregisters; it posts
	 * no result.
	 */
	final LocationListener locationWithPeriodListener = new LocationListener() {
		
		public void onLocationChanged(Location location) {
			log("location got");
			timeDiff = System.currentTimeMillis() - location.getTime();
			locationManager.removeUpdates(this);
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onProviderDisabled(String provider) {
		}
	};
	
	public LocationManager getLocationManager () {
		return this.locationManager;
	}
		
    /**
     * Reports a fix as on_change only when it lies more than 10 m from the last reported position
     * in myCurrentLocation. Each instance keeps the cid and submitTo of the request that created
     * it.
     */
    class OnChangeListener implements LocationListener {
    	String cid;
    	String submitTo;
    	long schedulerId;
    	public OnChangeListener(long schedulerId) {
    		this.cid	= onChangeCid;
    		this.submitTo = onChangeSubmitTo;
    		this.schedulerId = schedulerId;
		}
		

		public void onLocationChanged(Location location) {
	        // myCurrentLocation is never cleared, so only the first fix ever received here becomes
	        // the reference unreported; later requests measure from the last reported position.
	        if (myCurrentLocation == null) {
	            myCurrentLocation = location;
	        }
		    log("dist = " + distFrom((float) location.getLatitude(),
		    		(float)location.getLongitude(), (float)myCurrentLocation.getLatitude(),
		    		(float)myCurrentLocation.getLongitude()));
		    if (distFrom((float) location.getLatitude(),
		    		(float)location.getLongitude(), (float)myCurrentLocation.getLatitude(),
		    		(float)myCurrentLocation.getLongitude()) > 10.0f) {
		        myCurrentLocation = location;
		        String res = String.format(resultJson, location.getLatitude(), location.getLongitude());
		        String cidString = Bridge.generateCidString(cid);
		        String resultString = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "GPS",
		        		"on_change", res + cidString);
		        postMessage(resultString, schedulerId);
		        if (submitTo != null) {
					InternetUtils.postResponce(resultString, submitTo);
				}
		        // Re-registers locationOnChangeListener, normally this same object, so the stream
		        // continues with the same cid and submitTo.
		        locationManager.removeUpdates(this);
		        locationManager.requestLocationUpdates(
			        LocationManager.GPS_PROVIDER, 0, 10, locationOnChangeListener);
		    }
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	  };
	  
	/**
	 * Haversine distance on a sphere of 3958.75 miles, converted at 1609 m per mile into metres.
	 * Example: points 0.001 degrees of latitude apart give c of about 1.745e-5 rad, 0.0691 miles,
	 * about 111 m. Inputs are floats, so coordinates are rounded first.
	 */
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
	    double earthRadius = 3958.75;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;

	    int meterConversion = 1609;

	    return (float) (dist * meterConversion);
	}

    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseContext);

        alertDialog.setTitle("GPS is settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                baseContext.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

	@Override
	public void doAction(Bridge b, long schedulerId) {
		
		// With the GPS provider off only the settings dialog is shown and no bridge answer is
		// posted.
		if (getLocationManager().isProviderEnabled( LocationManager.GPS_PROVIDER )){
			String submitTo = null;
			String cid = null;
			if (b.getQuerysMap().containsKey("cid")) {
				cid = b.getQuerysMap().get("cid");
			}
			if (b.getAction().equalsIgnoreCase("current_location") || b.getAction().equalsIgnoreCase("current_locatoin")) {
                // frequency starts the loop with that many seconds per round, status stops it, and
                // with neither a single fix is requested.
                if (b.getQuerysMap().containsKey("frequency")) {
                    int frequency = Integer.valueOf(b.getQuerysMap().get("frequency"));
                    getLocationWithPeriod(frequency, submitTo, cid, schedulerId);
                } else if (b.getQuerysMap().containsKey("status")) {
                    periodHandler.sendEmptyMessage(FLAG_STOP_HANDLER);
                } else {
                    getCurrentLocation(submitTo, cid, schedulerId);
                }
			} else if (b.getAction().equalsIgnoreCase("last_known")) {
				getLastKnownLocation(submitTo, cid, schedulerId);
			} else if (b.getAction().equalsIgnoreCase("on_change")) {
				if (!b.getQuerysMap().containsKey("status")) {
                    getLocationOnChange(submitTo, cid, schedulerId);
                } else {
                    locationManager.removeUpdates(locationOnChangeListener);
                }
			} else if (b.getAction().equalsIgnoreCase("show_pins")) {
				// A scheduler id of 0 marks a live call, answered by a local broadcast to the map
				// screen with the cid and the val name; otherwise coordinates come from the
				// scheduler row.
				if (schedulerId == 0) {
					Intent show = new Intent(ACTION_SHOW_ON_MAP);
					show.putExtra(CID_EXTRA, b.getQuerysMap().get("cid"));
					show.putExtra(VAR_NAME_EXTRA, b.getQuerysMap().get("val"));
					LocalBroadcastManager.getInstance(baseContext).sendBroadcast(show);
				} else {
					try {
						LocalStoreUtils storeUtils = LocalStoreUtils.getInstance(baseContext);
						Scheduler scheduler = Scheduler.fromCursor(
								storeUtils.getSchedulerById(schedulerId));
						
						
						// variable_values is keyed by the scheduler's progress as a string, and
						// its entry holds under VARIABLE_KEY the text that showPinOnMap parses; a
						// missing key is reported as error 2002.
						String varName = scheduler.getVariable_values().getJSONObject(
								String.valueOf(scheduler.getProgress())).
								optString(MSchedulerHelper.VARIABLE_KEY);
						
						showPinOnMap(varName, baseContext, b.getQuerysMap().get("cid"), schedulerId);
					} catch (JSONException e) {
						postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "GPS",
								"show_pins",
								BridgeGPS.GPS_ERRORS.get(2002).getErrorCode(),
								BridgeGPS.GPS_ERRORS.get(2002).getErrorMessage(), b.generateCid(), schedulerId), schedulerId);
					}
				}
			} else {
                Toast.makeText(baseContext, "Wrong action in bridge", Toast.LENGTH_SHORT).show();
            }
		} else {
            showSettingsAlert();
        }
	}
	
	public static final String ACTION_SHOW_ON_MAP = "meds_action_show_on_map";
	public static final String CID_EXTRA = "meds_cid_extra";
	public static final String VAR_NAME_EXTRA = "meds_var_name_extra";
	
	/**
	 * Expects JSON text of an array whose first element has numeric lat and lon. Text that is not
	 * an array gives error 2003 and returns; any later failure, such as a missing key or no map
	 * app, also gives 2003.
	 */
	public static void showPinOnMap(String varName, Context context, String cid, long schedulerId) {
    	try {
			
			double latitude = 0;
			double longitude = 0;
			JSONObject json;
			try {
				JSONArray jArray = new JSONArray(varName);
				json = jArray.getJSONObject(0);
			} catch (JSONException e) {
				String cidString = Bridge.generateCidString(cid);
				postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "map",
						"show_pins", BridgeGPS.GPS_ERRORS.get(2003).getErrorCode(),
						BridgeGPS.GPS_ERRORS.get(2003).getErrorMessage(), cidString), context, schedulerId);
				return;
			}
			latitude = json.getDouble("lat");
			longitude = json.getDouble("lon");
			// Example: lat 59.91 and lon 10.75 give geo:59.91,10.75?q=59.91%2C10.75&z=16, as
			// Uri.encode turns the comma into %2C; z=16 sets the zoom.
			String url = "geo:"+latitude +"," + longitude;
			url += "?q="+Uri.encode(latitude+","+longitude);
			url += "&z="+16;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,uri);
			intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			// The explicit component targets only the Google Maps activity; FLAG_ACTIVITY_NEW_TASK
			// lets a non-Activity context start it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "map",
					"show_pins", "\"success\"" + Bridge.generateCidString(cid)), context, schedulerId);
    	} catch (Exception e) {
    		String cidString = Bridge.generateCidString(cid);
			postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "map",
					"show_pins", BridgeGPS.GPS_ERRORS.get(2003).getErrorCode(),
					BridgeGPS.GPS_ERRORS.get(2003).getErrorMessage(), cidString), context, schedulerId);
    		e.printStackTrace();    		
    	}
    }

	/**
	 * Both values are filled with %s, so they appear as Double.toString gives them; the cid string
	 * is appended after the trailing space.
	 */
	private static final String resultJson = "{\"lat\":%s,\"lon\":%s} ";
	
	@Override
	public boolean checkPermissions() {
		if (baseContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(baseContext, "You don't have subscription for this update. Please contact Altaris for subscription.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
