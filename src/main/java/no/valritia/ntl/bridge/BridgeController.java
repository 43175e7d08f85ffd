/*
 * Runs one parsed bridge: picks an IHelper by the bridge's type and calls its action with the
 * scheduler id only if a helper exists and its permission check passes.
 */
package no.valritia.ntl.bridge;

import android.content.Context;

import no.valritia.ntl.helpers.IHelper;

public class BridgeController {
	private Bridge bridge;
	private IHelper helper;
	private Context context;
	
	public BridgeController (Bridge bridge, Context context){
		this.bridge = bridge;
		this.context = context;
	}
	
	public void doBridge(long schedulerId){
		helper = IHelper.getInstance(bridge.getType(), context);
		if (helper == null)
			return;
		if (helper.checkPermissions()){
			helper.doAction(bridge, schedulerId);
		}
	}
}
