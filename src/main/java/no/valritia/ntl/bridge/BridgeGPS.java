/*
 * Bridge subtype for both the GPS and map hosts. It holds the location action and key names and a
 * table of location errors keyed by code.
 */
package no.valritia.ntl.bridge;

import android.util.SparseArray;

public class BridgeGPS extends Bridge{
	
	/**
	 * Upper case here, but getBridge matches hosts ignoring case, so "gps" also selects this
	 * class.
	 */
	public static final String TYPE_GPS = "GPS";
	public static final String TYPE_MAP = "map";
	public static final String LOCATION = "location";
	public static final String ACTION_CURRENT_LOCATION = "current_location";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String ACTION_ON_CHANGE = "on_change";
	public static final String STATUS = "status";
	public static final String FREQUENCY = "frequency";
	public static final String STOP = "stop";
	public static final String ACTION_LAST_KNOWN = "last_known";
	public static final String ACTION_SHOW_PINS = "show_pins";
	public static final String VARWITHDATA = "var";
	
	public BridgeGPS(String bridge) {
		super(bridge);
	}
	
	public static final SparseArray<BridgeError> GPS_ERRORS = new SparseArray<BridgeError>();	
	static {
		GPS_ERRORS.put(2002, new BridgeError(2002, "Last known position is empty"));
		GPS_ERRORS.put(2003, new BridgeError(2003, "cannot show location on map"));
	}

}
