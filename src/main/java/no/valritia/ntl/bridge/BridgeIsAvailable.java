/*
 * Bridge subtype for the is_available host. Its action names list the capabilities that can be
 * asked about.
 */
package no.valritia.ntl.bridge;

public class BridgeIsAvailable extends Bridge {

	/**
	 * Protected, so it is built by Bridge.getBridge in the same package.
	 */
	protected BridgeIsAvailable(String bridge) {
		super(bridge);
	}
	
	public static final String TYPE_IS_AVAILABLE = "is_available";
	public static final String ACTION_CAMERA = "camera";
	public static final String ACTION_SCHEDULER = "scheduler";
	public static final String ACTION_LOCALSTORE = "localstorage";
	public static final String ACTION_GPS = "gps";
	public static final String ACTION_REQUEST = "request";
	public static final String ACTION_SYNC = "sync";
	public static final String ACTION_BLUETOOTH = "bluetooth";
}
