/*
 * Holds the connection settings for a sync bridge: value, interval, url, user name and password.
 * fromBridge reads them from the bridge's query map in one of two forms. Either a single val entry
 * holds all the fields as JSON text, or each field is sent as its own query entry.
 */
package no.valritia.ntl.bridge.entity;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeSync;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSettings {
    public SyncSettings(String value, int interval, String url, String userName, String password) {
        this.value = value;
        this.interval = interval;
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public SyncSettings() {
    }

    String value;
    int interval;
    String url;
    String userName;
    String password;

    /**
     * Uses optString and optInt, so an absent key becomes an empty string or 0. For example,
     * {"url":"x","interval":30} gives interval 30, url "x", and empty value, user name and
     * password.
     */
    private static SyncSettings fromJson(String val) throws JSONException {
        JSONObject value = new JSONObject(val);
        SyncSettings syncSettings = new SyncSettings();
        syncSettings.setValue(value.optString(BridgeSync.VALUE));
        syncSettings.setInterval(value.optInt(BridgeSync.INTERVAL, 0));
        syncSettings.setPassword(value.optString(BridgeSync.PASSWORD));
        syncSettings.setUrl(value.optString(BridgeSync.URL));
        syncSettings.setUserName(value.optString(BridgeSync.USERNAME));
        return syncSettings;
    }
    public static SyncSettings fromBridge(Bridge bridge) {
        SyncSettings syncSettings = null;
        // The val entry takes priority: when it is present, any separate url or username entries
        // in the map are ignored.
        if (bridge.getQuerysMap().containsKey(BridgeSync.VAL)) {
            try {
                syncSettings = fromJson(bridge.getQuerysMap().get(BridgeSync.VAL));
            } catch (JSONException e) {
                // After a parse failure the method only prints the stack trace and returns null,
                // so callers must handle a null result.
                e.printStackTrace();
            }
        } else {
            syncSettings = new SyncSettings();
            syncSettings.setUserName(bridge.getQuerysMap().get(BridgeSync.USERNAME));
            if (bridge.getQuerysMap().containsKey(BridgeSync.INTERVAL))
                syncSettings.setInterval(Integer.valueOf(bridge.getQuerysMap().get(BridgeSync.INTERVAL)));
            syncSettings.setUrl(bridge.getQuerysMap().get(BridgeSync.URL));
            syncSettings.setPassword(bridge.getQuerysMap().get(BridgeSync.PASSWORD));
            syncSettings.setValue(bridge.getQuerysMap().get(BridgeSync.VALUE));
        }
        return syncSettings;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
