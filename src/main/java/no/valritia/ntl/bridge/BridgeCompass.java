/*
 * Bridge subtype for the compass host, holding its action and query key names and its error
 * message.
 */
package no.valritia.ntl.bridge;

public class BridgeCompass extends Bridge{
	public static final String TYPE_COMPASS = "compass";
	public static final String ACTION_CURRENT_HEADING = "current_heading";
	public static final String STATUS = "status";
	public static final String FREQUENCY = "frequency";
	public static final String COMPASS_ERROR_7002 = "Compass is not available on user's device";
	
	public BridgeCompass(String bridge) {
		super(bridge);
	}
}
