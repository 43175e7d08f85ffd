/*
 * Parses bridge URI strings into a type taken from the host, an action taken from the last path
 * segment, and a map of decoded query parameters. getBridge picks the subclass from the host. The
 * static format strings build bridge URIs and the JSON-like response lines, with generateCid
 * supplying the optional cid tail.
 */
package no.valritia.ntl.bridge;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class Bridge{
	public static final String UUID_KEY = "UUID";
	public static final String VERSION_OS = "version_os";
	/**
	 * These values include their quotes, so they can fill the result slot of
	 * BRIDGE_RESPONSE_STRING as JSON strings.
	 */
	public static final String RESULT_SUCCESS = "\"success\"";
	public static final String RESULT_ERROR = "\"error\"";
	public static final String TYPE_APPLICATION = "application";
	public static final String ACTION_GET_APP_VERSION = "get_app_version";
	public static final String CID = "cid";
	public static final String SUBMITTO = "submitTo";
	
	private String type;
	private String action;
	private HashMap<String, String> querysMap = new HashMap<String, String>();
	
	public static final String BRIDGE_STRING = "bridge://%s/%s?%s";
	public static final String BRIDGE_RESPONSE_STRING = "bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}";
	public static final String BRIDGE_RESPONSE_ERROR_NULL = "bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\":" + JSONObject.NULL + "}";
	/**
	 * Takes api, action, a numeric code, a message, then a tail such as generateCid output, which
	 * lands after the error object.
	 */
	public static final String BRIDGE_RESPONSE_ERROR = "bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}";
	
	/**
	 * Most hosts are compared ignoring case, so "gps" and "GPS" both give BridgeGPS, as does
	 * "map". "application" and "testBridge" must match exactly. An unknown or missing host returns
	 * null.
	 */
	public static Bridge getBridge(String bridgeString){
		Bridge bridge = null;
		String type = Uri.parse(bridgeString).getHost();
		if (BluetoothBridge.TYPE_BLUETOOTH.equalsIgnoreCase(type)) {
			bridge = new BluetoothBridge(bridgeString);
		}
		else if (BridgeCompass.TYPE_COMPASS.equalsIgnoreCase(type)){
			bridge = new BridgeCompass(bridgeString);
		}
		else if (BridgeLocalstore.TYPE_LOCALSTORE.equalsIgnoreCase(type)){
			System.out.println("Create localstore bridge");
			bridge = new BridgeLocalstore(bridgeString);
		}
		else if (BridgeGPS.TYPE_GPS.equalsIgnoreCase(type) || BridgeGPS.TYPE_MAP.equalsIgnoreCase(type)){
			bridge = new BridgeGPS(bridgeString);
		}
		else if (BridgeScheduler.TYPE_SCHEDULER.equalsIgnoreCase(type)){
			bridge = new BridgeScheduler(bridgeString);
		}
		else if (BridgeCamera.TYPE_CAMERA.equalsIgnoreCase(type)){
			bridge = new BridgeCamera(bridgeString);
		}
		else if ("sync".equalsIgnoreCase(type)){
			bridge = new BridgeSync(bridgeString);
		}
		else if (TYPE_APPLICATION.equals(type)){
			bridge = new Bridge(bridgeString);
		}
		else if (BridgeRequest.TYPE_REQUEST.equalsIgnoreCase(type)){
			bridge = new BridgeRequest(bridgeString);
		}
		else if (BridgeIsAvailable.TYPE_IS_AVAILABLE.equalsIgnoreCase(type)){
			bridge = new BridgeIsAvailable(bridgeString);
		}
		else if ("testBridge".equals(type)){
			bridge = new Bridge(bridgeString);
		}
		return bridge;
	}
	
	/**
	 * Protected, so instances come from getBridge or from subclasses, all of which pass the whole
	 * URI string.
	 */
	protected Bridge(String bridge){
		this.setAction(Uri.parse(bridge).getLastPathSegment());
		this.setType(Uri.parse(bridge).getHost());
		parseQueryIntoBridge(bridge);
	}
	protected String getType() {
		return type;
	}
	protected void setType(String type) {
		this.type = type;
	}
	public String getAction() {
		return action;
	}
	protected void setAction(String action) {
		this.action = action;
	}
	protected void setQuerysMap(HashMap<String, String> querysMap) {
		this.querysMap = querysMap;
	}
	public HashMap<String, String> getQuerysMap() {
		return querysMap;
	}
	
	public static String createBridge(String type, String action, String querys){
		return String.format(BRIDGE_STRING, type, action, querys);
	}
	
	/**
	 * Each value comes from getQueryParameter, which decodes it and returns the first value when a
	 * name repeats.
	 */
	protected void parseQueryIntoBridge(String bridge){
		Uri uri = Uri.parse(bridge);
		Set<String> querys = getQueryParameterNames(uri);
		for (String key : querys){
			querysMap.put(key, uri.getQueryParameter(key));
		}
	}
	
	/**
	 * Splits the encoded query on '&' and takes the text before the first '=' of each piece as its
	 * name. Names are decoded and kept in insertion order, with repeats collapsed. For "a=1&b&a=2"
	 * this gives {a, b}, and a trailing "&" adds nothing. Opaque URIs throw.
	 */
	protected Set<String> getQueryParameterNames(Uri uri) {
	    if (uri.isOpaque()) {
	      throw new UnsupportedOperationException("This isn't a hierarchical URI.");
	    }
	    String query = uri.getEncodedQuery();
	    if (query == null) {
	      return Collections.emptySet();
	    }
	    Set<String> names = new LinkedHashSet<String>();
	    int start = 0;
	    do {
	      int next = query.indexOf('&', start);
	      if (next == -1) {
	        next = query.length();
	      }
	      int separator = query.indexOf('=', start);
	      if (separator > next || separator == -1) {
	        separator = next;
	      }
	      String name = query.substring(start, separator);
	      names.add(Uri.decode(name));
	      start = next + 1;
	    } while (start < query.length());
	    return Collections.unmodifiableSet(names);
  }
	
	/**
	 * The cid value is inserted unquoted, so cid=7 yields `, "cid":7`. With no cid the result is
	 * empty and the response format is left unchanged.
	 */
	public String generateCid(){
		String ret = "";
		String cid = getQuerysMap().get(CID);
	    if (cid != null){
	    	ret = ", \"" + CID + "\":" + cid;
	    }
		return ret;
	}
	
	public static String generateCidString(String cid){
		String ret = "";
	    if (cid != null){
	    	ret = ", \"" + CID + "\":" + cid;
	    }
		return ret;
	}
	
}
