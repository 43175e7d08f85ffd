/*
 * Bridge subtype for the request host, with the send action and its query key names; it is built
 * only through Bridge.getBridge.
 */
package no.valritia.ntl.bridge;

public class BridgeRequest extends Bridge {
	public static final String DELETE_AFTER_UPLOADING = "deleteAfterUploading";
	public static final String REMOVE_AFTER_SEND = "remove_after_send";
	public static final String REQUEST = "request";
	
	public static final String TYPE_REQUEST = "request";
	public static final String ACTION_SEND = "send";
	protected BridgeRequest(String bridge) {
		super(bridge);
	}

}
