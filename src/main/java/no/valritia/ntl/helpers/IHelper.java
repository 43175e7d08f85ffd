/*
 * Base type for the bridge helpers and the shared reply path they use. getInstance maps an api
 * name, ignoring case, to a helper and stores the context in the static baseContext. A helper's
 * doAction handles a Bridge and replies through postMessage: an id of zero or less goes out as a
 * local broadcast; a positive id is saved in the result_of_last_bridges column and then sent to
 * SchedulerReceiver. UniversalJavaScriptInterface pairs a JavaScript call in a WebView with a Java
 * callback through a random key.
 */
package no.valritia.ntl.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import no.valritia.ntl.SchedulerReceiver;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONObject;

public abstract class IHelper {
    /**
     * Starts false, and log, logI and logW check it on each call.
     */
    private static boolean isLog = false; // enables logging for the whole plugin
    /**
     * Shared by all helpers, and each getInstance call and the AppHelper constructor overwrite it,
     * so the last context passed is the one used.
     */
    protected static Context baseContext;

    /**
     * Returns null for an api name that matches no branch, so callers must check. "GPS" and "map"
     * give the same helper, and "application" builds a new AppHelper on each call instead of going
     * through a getInstance method.
     */
    public static IHelper getInstance(String api, Context context) {
        IHelper helper = null;
        // Set before branching, so even a call that returns null replaces the shared context.
        baseContext = context;
        if (api.equalsIgnoreCase("bluetooth"))
            helper = MBluetoothHelper.getInstance(context);
        else if (api.equalsIgnoreCase("GPS") || api.equalsIgnoreCase("map"))
            helper = MGPSHelper.getInstance(context);
        else if (api.equalsIgnoreCase("scheduler"))
            helper = MSchedulerHelper.getInstance(context);
        else if (api.equalsIgnoreCase("camera"))
            helper = MCameraHelper.getInstance(context);
        else if (api.equalsIgnoreCase("LocalStore")) {
            System.out.println("Create localstore helper");
            helper = MDbHelper.getInstance(context);
        } else if(api.equalsIgnoreCase("compass"))
            helper = MCompassHelper.getInstance(context);
        else if(api.equalsIgnoreCase("sync"))
            helper = SyncHelper.getInstance(context);
        else if("application".equalsIgnoreCase(api))
            helper = new AppHelper(context);
        else if("request".equalsIgnoreCase(api)) {
            helper = RequestHelper.getInstance(context);
        } else if("is_available".equalsIgnoreCase(api)) {
            helper = IsAvailableHelper.getInstance(context);
        }
        return helper;
    }

    /**
     * Routes a reply by id. A positive id stores the value for that scheduled entry first, then
     * wakes SchedulerReceiver with extra_not_from_alarm true. Unlike the static overload, a
     * negative id here takes the local broadcast path.
     */
    public void postMessage(String value, long id) {
        if (id <= 0) {
            Intent intent = new Intent("meds.android.postmessage");
            intent.putExtra("post_message", value);
            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent);
        } else {
            IHelper.log("send broadcast " + id);
            // Written before the broadcast, so the value is already in the store when the receiver
            // is sent the id.
            LocalStoreUtils.getInstance(baseContext).updateColumn(value, id, "result_of_last_bridges");
            Intent intent = new Intent(baseContext, SchedulerReceiver.class);
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_not_from_alarm", true);
            baseContext.sendBroadcast(intent);
        }
    }

    /**
     * Uses the given context instead of baseContext. Only an id of exactly 0 takes the local
     * broadcast, so a negative id goes through the store and SchedulerReceiver.
     */
    public static void postMessage(String value, Context context, long id) {
        if (id == 0) {
            Intent intent = new Intent("meds.android.postmessage");
            intent.putExtra("post_message", value);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            log("send broadcast " + id);
            LocalStoreUtils.getInstance(context).updateColumn(value, id, "result_of_last_bridges");
            Intent intent = new Intent(context, SchedulerReceiver.class);
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_not_from_alarm", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Each helper performs the bridge's action and passes id on to postMessage, which uses it to
     * choose where the reply goes.
     */
    public abstract void doAction(Bridge bridge, long id);

    public abstract boolean checkPermissions();

    /**
     * The empty-string prefix makes the concatenation accept any object, and null is logged as
     * "null".
     */
    public static void log(Object d) {
        if (isLog)
            Log.d("test!", "" + d);
    }

    public static void logI(Object d) {
        if (isLog)
            Log.i("test!", "" + d);
    }

    public static void logW(Object d) {
        if (isLog)
            Log.w("test!", "" + d);
    }

    /**
     * Answers the application api with the app's version code and name, and adds the OS release
     * and API level when the query has a version_os key.
     */
    static class AppHelper extends IHelper{
        public AppHelper(Context context) {
            // Sets the shared static context, which any helper that posts through baseContext will
            // then use.
            baseContext = context;
        }

        @Override
        public void doAction(Bridge bridge, long id) {
            try {
                JSONObject object = new JSONObject();
                String ver = baseContext.getPackageManager().getPackageInfo(baseContext.getPackageName(),0).versionName;
                int versionNumber = baseContext.getPackageManager().getPackageInfo(baseContext.getPackageName(),0).versionCode;
                object.put("os", "android");
                object.put("version", versionNumber);
                object.put("version_name", ver);
                // Only the key's presence matters; its value is never read.
                if(bridge.getQuerysMap().containsKey("version_os")) {
                    String androidOS = Build.VERSION.RELEASE;
                    int apiLevelNumber = Build.VERSION.SDK_INT;
                    object.put("version_os", androidOS);
                    object.put("version_api", apiLevelNumber);
                }
                // generateCid's text lands between the result object and the closing brace of the
                // reply.
                postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
                        "application", "get_app_version", object.toString() + bridge.generateCid()), id);
            } catch (Exception e) {
                // Any failure, such as the package lookup throwing, is only printed, and no reply
                // is posted.
                e.printStackTrace();
            }
        }

        @Override
        public boolean checkPermissions() {
            return true;
        }
    }

    public interface UniversalJSCallback {
        void onVariableGot(String variable, String callId);
    }

    public static class UniversalJavaScriptInterface {

        /**
         * Name of the page object that the injected script calls; getVariable's replies come back
         * through it.
         */
        public static final String UNIVERSAL_JS_INTERFACE = "UNIVERSAL_JS_INTERFACE";
        /**
         * Pending callbacks by one-shot key. It is a concurrent map because JavascriptInterface
         * methods run on a WebView background thread rather than the thread that registered the
         * callback.
         */
        Map<String, UniversalJSCallback> callbackHashMap = new ConcurrentHashMap<>();

        /**
         * variable and callId are placed into the script unquoted, so they must already be valid
         * JavaScript; only cb is quoted. For example, variable window.token, cb ab12 and callId 7
         * give UNIVERSAL_JS_INTERFACE.getVariable(window.token,"ab12",7);
         */
        public void getVariable(UniversalJSCallback callback, String variable, String callId, WebView view) {
            // A random UUID with its dashes removed gives a 32-character hex key.
            final String cb = UUID.randomUUID().toString().replaceAll("-", "");
            // Registered before the script runs, so a reply that arrives at once still finds its
            // callback.
            callbackHashMap.put(cb, callback);
            view.loadUrl("javascript:" + UNIVERSAL_JS_INTERFACE + ".getVariable(" + variable + ",\"" + cb + "\"," + callId + ");");
        }

        /**
         * Called from the page. An unknown callbackId is ignored, and the entry is removed after
         * its callback runs, so a later call with the same key does nothing.
         */
        @JavascriptInterface
        public void getVariable(String variable, String callbackId, String callId) {
            UniversalJSCallback callback = callbackHashMap.get(callbackId);
            if (callback != null) {
                callback.onVariableGot(variable, callId);
                callbackHashMap.remove(callbackId);
            }


        }


    }
}
