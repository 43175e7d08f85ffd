/*
 * Bridge subtype for the bluetooth host. It holds the action names, the address query key, an
 * activity request code and a table of bluetooth errors.
 */
package no.valritia.ntl.bridge;

import android.util.SparseArray;

/*
 * bridge://bluetooth/search_devices
 * bridge://bluetooth/get_data?address=...
 */
public class BluetoothBridge extends Bridge {
	public static final String ACTION_SEARCH_DEVICES = "search_devices";
	public static final String ACTION_GET_DATA = "get_data";
	public static final int REQUEST_ENABLE_BT = 301;
	public static final String ADDRESS = "address";	
	public static final String TYPE_BLUETOOTH = "bluetooth";
	
	public BluetoothBridge(String bridge) {
		super(bridge);
	}
	/**
	 * Each entry is keyed by its own error code, so get(3003) returns the error whose code is
	 * 3003.
	 */
	public static final SparseArray<BridgeError> BLUETOOTH_ERRORS = new SparseArray<BridgeError>();	
	static {
		 BLUETOOTH_ERRORS.put(3002, new BridgeError(3002, "cannot open bluetooth socket"));
		 BLUETOOTH_ERRORS.put(3003, new BridgeError(3003, "cannot read data from device"));
		 BLUETOOTH_ERRORS.put(3004, new BridgeError(3004, "cannot open input stream"));
	}
}
