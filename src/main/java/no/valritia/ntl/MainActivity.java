/*
 * Hosts a full-screen WebView that shows a site from a local unpacked archive or from the network,
 * and connects page scripts to native features. onCreate reads config resources, sets up the
 * WebView and its clients, registers receivers, then calls loadData, which either starts
 * LoadService to fetch the archive or loads the local index file. Local broadcasts about loading,
 * unpacking and finishing drive a shared progress dialog and can trigger a reload. Links using the
 * bridge: scheme go to BridgeController, and native results reach the page through postMessage as
 * window.postMessage calls.
 */
package no.valritia.ntl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import no.valritia.ntl.bridge.BluetoothBridge;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeCamera;
import no.valritia.ntl.bridge.BridgeController;
import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.helpers.MBluetoothHelper;
import no.valritia.ntl.helpers.MCameraHelper;
import no.valritia.ntl.helpers.MDbHelper;
import no.valritia.ntl.helpers.MGPSHelper;
import no.valritia.ntl.helpers.SyncHelper;
import no.valritia.ntl.utils.InternetUtils;
import no.valritia.ntl.utils.MailUtils;
import no.valritia.ntl.utils.StorageUtils;

public class MainActivity extends Activity {
    /**
     * Local broadcast action; postReceiver passes the string under POST_MESSAGE_EXTRA to
     * postMessage, so other components can message the page without holding a WebView reference.
     */
    public static final String ACTION_POST_MESSAGE = "meds.android.postmessage";
    public static final String POST_MESSAGE_EXTRA  = "post_message";
    private static final String TAG = "MainActivity";
    /**
     * Subfolder of the app files directory that holds the unpacked site; loadData treats its
     * absence as a reason to fetch again and reads the index file from it.
     */
    public static final String FOLDER_SITE_NAME = "unzipped"; //name unzipped archive - unzipped folder
    public static final String FOLDER_TEMP_NAME = "temp";
    /**
     * Holds the no-connection dialog so showDialogNoConnection can see whether one is already
     * showing; onDestroy dismisses it if it is still open.
     */
    AlertDialog alertDialog = null;
    public static final String ACTION_START_LOAD_ZIP = "start_load_zip";
    public static final String ACTION_START_UNZIPP = "start_unzipp";
    public static final String ACTION_FINISH_UNZIPP = "finish_unzipp";
    static boolean isShowDialogProgress;
    /**
     * One progress dialog reused by the loading, unpacking and finishing broadcasts; created
     * lazily by the first loading or unpacking broadcast.
     */
    ProgressDialog mProgressDialog;
    private boolean isNeedOpenUrl = true;
    public WebView webview;
    private String url_zip = "";
    private String url_date_txt = "";
    /**
     * Default only; onCreate replaces it with config_main_url. Its host becomes domain, and the
     * value is handed to LoadService and ZipUpdate.checkNewVersion.
     */
    public String mainUrl =
            "http://www.site-host.example/mmww/data/sites"
                    + "/0000077f";

    private MBluetoothHelper myMBluetoothHelper;
    private MCameraHelper myMCameraHelper;
    private MDbHelper mDbHelper;
    PhoneStateListener callStateListener;
    TelephonyManager myTelephonyManager;
    boolean isShowWarning = false;
    /**
     * Set to true whenever a load is started; the unpacking broadcast shows its dialog only while
     * this is true.
     */
    boolean isNeedShowProgressDialog;
    boolean isPrevStateInternet = false;
	/*
	* check for internet connection when webview click on url address
	*/
    private WebViewClient webViewClient;

    /**
     * Registered with the page as UNIVERSAL_JS_INTERFACE; getVariable reads page variables through
     * it.
     */
    IHelper.UniversalJavaScriptInterface myJavaScriptInterface;

    String domain = null;

    /**
     * Runs on the main thread for the four local actions registered at the end of onCreate.
     * Loading always shows "Loading zip", unpacking shows "Prepare application" only when
     * isNeedShowProgressDialog is set, finishing closes the dialog and may reload or offer the new
     * content, and Bluetooth data is only logged.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w(TAG, "intent is null");
            } else {
                Log.w(TAG, "intent " + intent.getAction());
                if (intent.getAction().equalsIgnoreCase(ACTION_START_LOAD_ZIP)) {
                    isNeedShowProgressDialog = true;
                    // A dialog left from the previous stage is dismissed and the same instance is
                    // reconfigured, so two progress dialogs never stack.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    } else {
                        mProgressDialog = new ProgressDialog(MainActivity.this);
                    }
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("Loading zip");
                    mProgressDialog.show();
                } else if (intent.getAction().equalsIgnoreCase(ACTION_START_UNZIPP)) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    } else {
                        mProgressDialog = new ProgressDialog(MainActivity.this);
                    }
                    Log.v(TAG, "isNeedShowProgressDialog" + isNeedShowProgressDialog);
                    mProgressDialog.setCancelable(false);
                    if (isNeedShowProgressDialog) {
                        mProgressDialog.setMessage("Prepare application");
                        mProgressDialog.show();
                    }
                } else if (intent.getAction().equalsIgnoreCase(ACTION_FINISH_UNZIPP)) {

                    // The reload requested by load_webview happens only while the dialog is
                    // showing; a finishing broadcast that arrives with no visible dialog does not
                    // reload.
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            boolean isNeedLoadWebView = intent.getBooleanExtra("load_webview", false);
                            if (isNeedLoadWebView) {
                                loadData(null);
                            }
                            mProgressDialog.dismiss();
                        }
                    }
                    // notify_user shows a non-cancelable alert whose Close button calls
                    // loadData(null) again, which loads the fresh index when the folder and
                    // preferences are now in place.
                    boolean isNeedNotifyUser = intent.getBooleanExtra("notify_user", false);
                    if (isNeedNotifyUser) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("New content downloaded").setTitle("Update");
                        builder.setPositiveButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        loadData(null);
                                    }
                                });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }//intent.getAction().equalsIgnoreCase(ACTION_FINISH_UNZIPP)
                else if (intent.getAction().equalsIgnoreCase("action_bt_data")) {
                    if (intent.hasExtra("result")) {
                        String result = intent.getStringExtra("result");
                        IHelper.log("result = " + result);
                    } else {
                        byte[] bytes = intent.getByteArrayExtra("result_baos");
                        try {
                            String result = new String(bytes, "UTF-8");
                            IHelper.log("result = " + result);
                        } catch (UnsupportedEncodingException e) {
                            IHelper.log("Problems with encoding " + e.getMessage());
                        }
                    }
                }

            }
        }
    };

    public static String savePath;
    static boolean firstLaunch = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful Bluetooth-enable result starts device discovery; a photo result only
        // ensures the camera helper exists.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BluetoothBridge.REQUEST_ENABLE_BT) {
                if (myMBluetoothHelper == null) {
                    myMBluetoothHelper = MBluetoothHelper.getInstance(this);
                }
                myMBluetoothHelper.findDevices(5000);
            } else if (requestCode == BridgeCamera.ACTION_MAKE_PHOTO)
                if (myMCameraHelper == null)
                    myMCameraHelper = MCameraHelper.getInstance(this);
        }
        // Open and record camera requests are handled for every resultCode, including
        // cancellation, so the camera helper receives the code in every case.
        if (requestCode == BridgeCamera.ACTION_OPEN_CAMERA_REQUEST) {
            if (myMCameraHelper == null)
                myMCameraHelper = MCameraHelper.getInstance(this);
            myMCameraHelper.sendPostMessage(resultCode, BridgeCamera.ACTION_OPEN_CAMERA_REQUEST);
        }
        if (requestCode == BridgeCamera.ACTION_RECORD_CAMERA_REQUEST) {
            if (myMCameraHelper == null)
                myMCameraHelper = MCameraHelper.getInstance(this);
            myMCameraHelper.sendPostMessage(resultCode, BridgeCamera.ACTION_RECORD_CAMERA_REQUEST);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same postReceiver is registered for three actions; the single unregisterReceiver
        // call in onDestroy removes all three filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(postReceiver, new IntentFilter(ACTION_POST_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(postReceiver, new IntentFilter("meds_action_camera"));
        LocalBroadcastManager.getInstance(this).registerReceiver(postReceiver, new IntentFilter("meds_action_show_on_map"));
        // Registered with the system rather than LocalBroadcastManager, so broadcasts with this
        // action from outside the local process are delivered too.
        registerReceiver(syncReceiver, new IntentFilter("no.valritia.ntl.android.sync_action"));

        mDbHelper = MDbHelper.getInstance(this);

        // firstLaunch is static and is true only for a fresh creation, not for recreation from
        // saved state; onPageFinished uses it to run one version check.
        if (savedInstanceState == null) {
            firstLaunch = true;
        } else {
            firstLaunch = false;
        }
        // The CookieSyncManager instance must exist before onResume and onPause call getInstance.
        CookieSyncManager.createInstance(this);

        /*------------------------------------------------------------------------------*/
        // Remove title bar and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Load activity_main.xml file to this activity. activity_main.xml has webview.
        setContentView(R.layout.activity_main);
        /*------------------------------------------------------------------------------*/

        final IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("action_enable_bt");
        // mReceiver gets Bluetooth discovery events plus the app-defined "action_enable_bt"
        // through a system registration.
        registerReceiver(mReceiver, filter);

        // A config value of 1 shows the action bar; any other value hides it.
        if (getResources().getInteger(R.integer.config_is_show_action_bar) == 1)
            findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.action_bar).setVisibility(View.GONE);

        mainUrl = getString(R.string.config_main_url);
        url_zip = getString(R.string.link_offline_zip);
        url_date_txt = getString(R.string.link_offline_date);
        if (!mainUrl.contains("://"))
            mainUrl = "http://" + mainUrl;
        try {
            domain = getDomainName(mainUrl);
        } catch (Exception e1) {
        }

        webview = findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setSavePassword(false);
        // Routes links by scheme: tel: opens the dialer, mailto: opens an email intent, and
        // http(s) shows the no-connection dialog while offline, opens other hosts in a browser and
        // loads same-host pages here. bridge: URLs are handed to BridgeController, and returning
        // false lets the WebView load anything else itself.
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                IHelper.logI("overriding " + url);
                if (url.startsWith("tel:")) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    final MailTo mt = MailTo.parse(url);
                    Intent i = MailUtils.newEmailIntent(MainActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                }
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (!InternetUtils.isNetworkAvailable(MainActivity.this)) {
                        showDialogNoConnection();
                        view.goBack();
                        return true;
                    } else {
                        try {
                            String dom = getDomainName(url);
                            if (!dom.contentEquals(domain)) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                                return true;
                            } else {
                                view.loadUrl(url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                if (url.startsWith("bridge:")) {
                    IHelper.logI("bridge = " + url);
                    // process bridge
                    Bridge obj = Bridge.getBridge(url);
                    if (obj != null) {
                        BridgeController controller = new BridgeController(obj, MainActivity.this);
                        controller.doBridge(0);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // While offline, each http(s) resource load is sent through
                // shouldOverrideUrlLoading, which shows the no-connection dialog and navigates
                // back.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (!InternetUtils.isNetworkAvailable(MainActivity.this)) {
                        shouldOverrideUrlLoading(view, url);
                        super.onLoadResource(view, url);
                        return;
                    }
                }//if http:
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                IHelper.logI("onPageFinished = " + url);
                // The version check runs at most once per fresh creation and only when the network
                // is available; clearing firstLaunch keeps later page loads from repeating it.
                if (firstLaunch && InternetUtils.isNetworkAvailable(MainActivity.this)) {
                    ZipUpdate.checkNewVersion(mainUrl,MainActivity.this);
                    firstLaunch = false;
                }
                // Sent after every finished page, so each newly loaded page learns that the native
                // bridge is available.
                postMessage("bridge:{\"api\":\"bridge\", \"action\":\"enabled\", \"os\":\"android\"}");
            }
        };

        webview.setWebViewClient(webViewClient);

        webview.setWebChromeClient(new MyWebChromeClient());

        myJavaScriptInterface = new IHelper.UniversalJavaScriptInterface();
        // registering js interface to webview
        webview.addJavascriptInterface(myJavaScriptInterface, "UNIVERSAL_JS_INTERFACE");
        // The first load shows progress, so unpacking after the first download is visible to the
        // user.
        isNeedShowProgressDialog = true;
        loadData(null);

        // These four actions go to broadcastReceiver and are removed in onDestroy by a single
        // unregisterReceiver call.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_START_LOAD_ZIP));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_START_UNZIPP));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH_UNZIPP));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_bt_data"));
    }

    /**
     * Callable from any thread because loadUrl runs through runOnUiThread. Backslashes are escaped
     * before single quotes so the message fits a single-quoted JavaScript literal; for example a\b
     * becomes a\\b and it's becomes it\'s. Reversing the order would double the backslash added
     * before each quote.
     */
    public void postMessage(final String msg) {
        IHelper.logI("post = " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript: window.postMessage('" + msg.replace("\\", "\\\\").replace("'", "\\'") + "',window.location.href);");
            }
        });
    }

    /**
     * Delegates to the JavaScript interface; the callback receives the value later together with
     * where.
     */
    public void getVariable(String var, String where, IHelper.UniversalJSCallback callback)
    {
        myJavaScriptInterface.getVariable(callback, var, where, webview);
    }

    public WebView getWebview() {
        return webview;
    }

    /**
     * Cookie syncing runs only while the activity is in the foreground; onPause stops it.
     */
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * With exactly two history entries where the second is the first plus "#_HomePage", going back
     * would only reload the same page without the anchor, so the activity's own back handling runs
     * instead. For example, index.html followed by index.html#_HomePage leaves the activity rather
     * than navigating.
     */
    public void onBackPressed() {
        WebBackForwardList mWebBackForwardList = webview
                .copyBackForwardList();
        for (int i = 0; i < mWebBackForwardList.getSize(); i++) {
            mWebBackForwardList.getItemAtIndex(i);
        }
        if (webview.canGoBack()) {
            if (mWebBackForwardList.getSize() == 2) {
                String historyItemFirst = mWebBackForwardList
                        .getItemAtIndex(0).getUrl();
                String historyItemSecond = mWebBackForwardList
                        .getItemAtIndex(1).getUrl();

                if ((historyItemFirst + "#_HomePage")
                        .equals(historyItemSecond)) {
                    super.onBackPressed();
                } else {
                    webview.goBack();
                }
            } else {
                webview.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each receiver registered in onCreate is removed here, two through LocalBroadcastManager and
     * two through the context, matching how each was registered.
     */
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(postReceiver);
        unregisterReceiver(syncReceiver);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

/**
     * Starts LoadService to download the site zip
     *
     * @param timeUpdated value passed to the service as time_update
     */
    private void startLoadZip(long timeUpdated) {
        IHelper.log("startLoadZip mainactivity");
        Intent intent = new Intent(MainActivity.this, LoadService.class);
        intent.putExtra(LoadService.EXTRA_ACTION, LoadService.ACTION_UNZIP);
        intent.putExtra("main_url", mainUrl);
        intent.putExtra("url", url_zip);
        intent.putExtra("time_update", timeUpdated);
        startService(intent);
    }

    /**
     * A new dialog is shown only when none is currently visible, so repeated offline events, such
     * as several resources failing in onLoadResource, produce one dialog.
     */
    private void showDialogNoConnection() {
        AlertDialog.Builder builderNoInternet = new AlertDialog.Builder(this);
        builderNoInternet.setTitle(getString(R.string.no_internet));
        builderNoInternet.setIcon(R.drawable.offline_icon);
        builderNoInternet.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = builderNoInternet.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Chooses between fetching the archive and showing the local copy, using external app storage
     * when available and internal files otherwise. A stored last_check of 0 or a missing folder
     * starts a fresh load, a stored last_version below the app versionCode starts a reload, and
     * otherwise the index file is opened. Example: last_check set, folder present, last_version 3
     * and current version 4 leads to startLoadZip(-2).
     */
    private void loadData(String query_string_url) {
        if (TextUtils.isEmpty(AppApplication.APP_NAME))
            AppApplication.APP_NAME = "unnamed folder";
        File filesDir = StorageUtils.getAppExternalDir(getApplicationContext());
        if (filesDir == null) {
            filesDir = getFilesDir();
        }
        final File rootDir = new File(filesDir.getAbsolutePath() + "/"+FOLDER_SITE_NAME+"/");
        long lastLoad = DataManager.getLongPreference(this, "last_check");
        boolean isNeedLoad = false;
        if (lastLoad == 0 || !rootDir.exists()) {
            isNeedLoad = true;
        }
        int currentVersion = getVersion(MainActivity.this);
        int lastVersion = DataManager.getIntPreference(MainActivity.this, "last_version");
        if (isNeedLoad) {
            isNeedShowProgressDialog = true;
            startLoadZip(1);
        } else if (lastVersion < currentVersion) {
            isNeedShowProgressDialog = true;
            startLoadZip(-2);
        } else {
            File index;
            // A non-null argument is a path relative to the unpacked folder; null selects
            // index.html, falling back to index.htm.
            if (query_string_url != null) {
                index = new File(rootDir, query_string_url);
            } else {
                index = new File(rootDir, "index.html");
                if (!index.exists()) {
                    index = new File(rootDir, "index.htm");
                }
            }
            Log.v("OFFLINE", "index.getAbsolutePath " + index.getAbsolutePath() + " " + query_string_url);
            // Cache and history are cleared before each local load, so back navigation cannot
            // return to pages from before the reload.
            webview.clearCache(true);
            webview.clearHistory();
            webview.loadUrl("file://" + index.getAbsolutePath());
        }
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Returns the installed versionCode, or 0 if the lookup fails; loadData compares it with the
     * stored last_version.
     */
    public static int getVersion(Context ma) {
        int result = 0;
        try {
            PackageInfo ai = ma.getPackageManager().getPackageInfo(ma.getPackageName(), 0);
            result = ai.versionCode;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Handler for processing broadcast message
     */
    private final BroadcastReceiver mReceiver = new MBluetoothHelper.BluetoothReceiver(myMBluetoothHelper, this);
    /**
     * Sync broadcasts are handled by SyncHelper's receiver, which is given this activity.
     */
    private final BroadcastReceiver syncReceiver = new SyncHelper.SyncReceiver(this);
    /**
     * Handles three local actions: a page message is forwarded to postMessage, a camera request
     * starts the supplied intent for a result, and a show-on-map request reads a page variable and
     * then pins it on a map with the given cid.
     */
    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_POST_MESSAGE.equals(action)) {
                postMessage(intent.getStringExtra(POST_MESSAGE_EXTRA));
            } else if ("meds_action_camera".equals(action)) {
                Intent camIntent = intent.getParcelableExtra("meds_camera_intent_extra");
                // Without the extra, the request code defaults to ACTION_OPEN_CAMERA_REQUEST, so
                // the result is routed to the camera helper in onActivityResult.
                int cameraActivityRequestCode = intent.getIntExtra("meds_activity_result_extra", BridgeCamera.ACTION_OPEN_CAMERA_REQUEST);
                startActivityForResult(camIntent, cameraActivityRequestCode);
            } else if ("meds_action_show_on_map".equals(action)) {
                final String cid = intent.getStringExtra("meds_cid_extra");
                final String varName = intent.getStringExtra("meds_var_name_extra");
                getVariable(varName, null, new IHelper.UniversalJSCallback() {
                    @Override
                    public void onVariableGot(String variable, String where) {
                        MGPSHelper.showPinOnMap(variable, MainActivity.this, cid, 0);
                    }
                });
            }
        }
    };

    int i = 0;

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * WebView reports 0 to 100 while Activity progress spans 0 to 10000, so 50 percent becomes
         * 5000.
         */
        public void onProgressChanged(WebView view, int progress) {
            // Activities and WebViews measure progress with different scales.
            MainActivity.this.setProgress(progress * 100);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder alertBldr = new AlertDialog.Builder(MainActivity.this);
            alertBldr.setMessage(message);
            alertBldr.setTitle("Alert");
            alertBldr.show();
            result.confirm();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Grants location access to every origin that asks; retain is false, so the grant is
            // not remembered and the prompt callback runs again on later requests.
            callback.invoke(origin, true, false);
        }
    }
}
