package no.valritia.ntl.helpers;

import android.content.Context;

import no.valritia.ntl.bridge.Bridge;

public class RequestHelper extends IHelper {
	
	private static RequestHelper instance;
	
	public static RequestHelper getInstance(Context context) {
		baseContext = context;
		if (instance == null) {
			instance = new RequestHelper();
		}
		return instance;
	}
	
	private RequestHelper() {}

	
	@Override
	public void doAction(Bridge b, long schedulerId) {
		String request = b.getQuerysMap().get("request");
		log("request do action " + request);
		
	}

	@Override
	public boolean checkPermissions() {
		return true;
	}

}
