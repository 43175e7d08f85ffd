/*
 * Answers whether a bridge action is available: the actions sync, scheduler and request report
 * false, and any other action reports true. The answer is posted as an is_available reply through
 * the inherited postMessage.
 */
package no.valritia.ntl.helpers;

import android.content.Context;

import no.valritia.ntl.bridge.Bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class IsAvailableHelper extends IHelper {

    private static IsAvailableHelper instance = null;

    private IsAvailableHelper() {
    }

    /**
     * Creates the shared instance on the first call; each call still replaces the static
     * baseContext.
     */
    public static IsAvailableHelper getInstance(Context context) {
        IsAvailableHelper helper = null;
        baseContext = context;
        if (instance == null) {
            helper = new IsAvailableHelper();
            instance = helper;
        } else
            helper = instance;
        return helper;
    }

    @Override
    public void doAction(Bridge bridge, long id) {
        try {
            // Matching is exact and case-sensitive, unlike IHelper.getInstance, so "Sync" reports
            // true.
            if ("sync".equals(bridge.getAction()) || "scheduler".equals(bridge.getAction()) || "request".equals(bridge.getAction())) {
                postIsAvailableMessage(bridge, false, id);
            } else {
                postIsAvailableMessage(bridge, true, id);
            }
        } catch (JSONException e) {}
    }

    private void postIsAvailableMessage(Bridge bridge, boolean available, long id) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("is_available", available);
        postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "is_available",
                bridge.getAction(), result.toString() + bridge.generateCid()), id);
    }

    @Override
    public boolean checkPermissions() {
        return true;
    }
}
