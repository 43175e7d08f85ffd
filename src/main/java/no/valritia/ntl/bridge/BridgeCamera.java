/*
 * Bridge subtype for the camera host. It holds the action names, the activity request codes, the
 * path prefix markers, the result JSON format and a table of camera errors.
 */
package no.valritia.ntl.bridge;

import android.util.SparseArray;

public class BridgeCamera extends Bridge {
	public static final String ACTION_SEND_TO_PRIVATE = "send_to_private";
	public static final String ACTION_OPEN_CAMERA = "open";
	public static final int ACTION_OPEN_CAMERA_REQUEST = 603;
	public static final String ACTION_RECORD_CAMERA = "record";
	public static final int ACTION_RECORD_CAMERA_REQUEST = 604;
	public static final String BACK = "back";
	public static final String FRONT = "front";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String PATH = "path";
	public static final String SUCCESS = "success";
	/**
	 * Unlike the other ACTION_ names, this one is an int request code rather than an action
	 * string.
	 */
	public static final int ACTION_MAKE_PHOTO = 602;
	public static final String ACTION_MAKE_SCREENSHOT = "make_screenshot";
	public static final String ACTION_MAKE_SHOT = "make_shot";
	/**
	 * The relapp, relhtml and full prefixes are distinct markers, so a path string can be told
	 * apart by its start.
	 */
	public static final String REL_APP_PREFIX = "relapp://";
	public static final String REL_HTML_PREFIX = "relhtml://";
	public static final String FULL_PREFIX = "full://";
	public static final String REMOVE_AFTER_SEND = "remove_after_send";
	/**
	 * Holds the same text as REMOVE_AFTER_SEND, so either name can be used as a query key or as an
	 * action.
	 */
	public static final String ACTION_REMOVE_AFTER_SEND = "remove_after_send";
	public static final String TYPE_CAMERA = "camera";
	public static final String CAMERA = "camera";
	/**
	 * Fills the path and media as strings and the size as an integer, for example {"path":"a.jpg",
	 * "size":2048, "media":"photo"}.
	 */
	public static final String CAMERA_RESULT_STRING = "{\"path\":\"%s\", \"size\":%d, \"media\":\"%s\"}";
	public static final String FILE = "file";
	public static final String VIDEO = "video";
	public static final String PHOTO = "photo";
	
	public BridgeCamera(String bridge) {
		super(bridge);
	}
	
	/**
	 * Keyed by the same codes the errors carry, like the other subtypes' error tables.
	 */
	public static final SparseArray<BridgeError> CAMERA_ERRORS = new SparseArray<BridgeError>();
	static {
		CAMERA_ERRORS.put(6002, new BridgeError(6002, "Front camera is not available on user's device"));
		CAMERA_ERRORS.put(6006, new BridgeError(6006, "user canceled camera action"));
		
	}
}
