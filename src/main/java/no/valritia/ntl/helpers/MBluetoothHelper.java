/*
 * Bluetooth helper for the bridge. search_devices lists bonded devices and starts a timed
 * discovery, while BluetoothReceiver adds found devices and posts the address and name list when
 * discovery finishes. get_data connects to a listed device on a new thread, first through an
 * RFCOMM socket for a fixed service UUID and, if that fails, through a reflected
 * createRfcommSocket on channel 1. The same thread then reads the stream and splits it into
 * records ending at byte 0x0D; each record is inserted into a LocalStore table and a success reply
 * is posted. Open sockets and their read buffers are kept in two maps keyed by device.
 */
package no.valritia.ntl.helpers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.valritia.ntl.MainActivity;
import no.valritia.ntl.bridge.BluetoothBridge;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeController;
import no.valritia.ntl.bridge.BridgeLocalstore;

import org.json.JSONArray;
import org.json.JSONObject;

public class MBluetoothHelper extends IHelper {

    /**
     * The single shared instance made by getInstance; the device list and socket maps live on it.
     */
    private static MBluetoothHelper instance = null;
    public static final String RESULT_STRING = "result";
    /**
     * Extra key for the raw bytes carried by ACTION_BT_DATA.
     */
    public static final String RESULT_BAOS = "result_baos";
    /**
     * Local broadcast action sent by sendResultToMainActivity with the bytes read so far.
     */
    public static final String ACTION_BT_DATA = "action_bt_data";
    /**
     * findDevices sends this with the app-wide sendBroadcast, not LocalBroadcastManager, when the
     * adapter is off; BluetoothReceiver answers it by asking the user to enable Bluetooth.
     */
    public static final String ACTION_ENABLE_BT = "action_enable_bt";
    /**
     * Devices a get_data request can reach. findDevices clears it and refills it with bonded
     * devices, and BluetoothReceiver adds devices found during discovery.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();
    /**
     * Filled when a ConnectedThread is built, keyed by remote device; getDataFromDevice skips any
     * device already present.
     */
    private HashMap<BluetoothDevice, BluetoothSocket> openedSockets = new HashMap<BluetoothDevice, BluetoothSocket>();
    /**
     * The ByteArrayOutputStream that a device's read loop started with, so the buffer can be
     * closed from outside the loop.
     */
    private HashMap<BluetoothDevice, OutputStream> openedOutputs = new HashMap<BluetoothDevice, OutputStream>();
    /**
     * Null on hardware without Bluetooth; findDevices checks for this before using it.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothBridge currentBridge; // to get data of current bridge after bt device was found

    private MBluetoothHelper() {
    }

    /**
     * Creates the shared instance on the first call; every call replaces the static baseContext
     * with context.
     */
    public static MBluetoothHelper getInstance(Context context) {
        MBluetoothHelper helper = null;
        baseContext = context;
        if (instance == null) {
            helper = new MBluetoothHelper();
            instance = helper;
        } else
            helper = instance;
        return helper;
    }

    /**
     * The bytes are copied into the intent before the buffer is closed. Closing a
     * ByteArrayOutputStream does not clear it, so the caller can keep writing to the same buffer
     * afterwards.
     */
    private void sendResultToMainActivity(ByteArrayOutputStream baos) {
        Intent broadcastIntent = new Intent(ACTION_BT_DATA);
        broadcastIntent.putExtra(RESULT_BAOS, baos.toByteArray());
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads in until the stream ends. It keeps bytes from after the first from marker, or all
     * bytes when from is null, and splits them at each to marker. Bytes left after a to marker are
     * moved to the front of buffer and processed as rest on the next pass. With
     * isReadBytesByNumber it stops at the first record; otherwise each record is stored and
     * answered, and reading continues.
     */
    public void convertInputStreamToByteArray(BluetoothDevice dev, InputStream in, Byte from, Byte to, boolean isReadBytesByNumber, String cid, Bridge bridgeGet) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        openedOutputs.put(dev, baos);
        byte[] buffer = new byte[1024];
        int n, index_from = -1, index_to = -1, rest = 0;
        int totalSize = 0;
        boolean isFirstCycle = true;

        // When rest is positive, the leftover bytes already shifted to the front of buffer are
        // processed instead of a new read, and n becomes their count.
        while ((n = rest > 0 ? rest : in.read(buffer)) != -1) {
            rest = 0;
            if (from != null) {
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == from) {
                        index_from = i;
                        break;
                    }
                }
            }
            // Bytes are kept once from has been seen or when there is no start marker. index_from
            // stays set until a record ends, so later chunks of the same record are kept too.
            if (index_from != -1 || from == null) {
                int cycleFrom = 0;
                int cycleTo = n;
                // Only a record's first chunk skips past the start marker. For example, from at
                // index 4 in a 10-byte read gives cycleFrom 5 and n 5, while cycleTo keeps the
                // full 10.
                if (isFirstCycle && from != null) {
                    cycleFrom = index_from + 1;
                    n = n - cycleFrom;
                    isFirstCycle = false;
                }

                if (to != null) {
                    // Searches only the bytes kept in this pass for the end marker.
                    for (int k = cycleFrom; k < cycleFrom + n; k++) {
                        if (buffer[k] == to) {
                            index_to = k;
                            break;
                        }
                    }
                }
                if (index_to != -1) {
                    cycleTo = index_to;
                    // Counts the bytes after the marker, which itself is dropped. For example, a
                    // 10-byte read with no start marker and to at index 6 writes bytes 0 to 5 and
                    // gives rest = 0 + 10 - 6 - 1 = 3.
                    rest = cycleFrom + n - index_to - 1;
                }
                totalSize += cycleTo - cycleFrom;
                baos.write(buffer, cycleFrom, cycleTo - cycleFrom);
            }
            // isReadBytesByNumber ends the read at the first complete record; otherwise the record
            // is handled here and the loop goes on.
            if (index_to != -1) {
                if (isReadBytesByNumber) {
                    IHelper.log("read data " + totalSize);
                    break;
                } else {
                    index_from = -1;
                    String result = new String(baos.toByteArray(), "UTF-8");
                    // Must run before index_to is reset, because it uses the marker position; in
                    // the example above it moves bytes 7 to 9 to the front.
                    System.arraycopy(buffer, index_to + 1, buffer, 0, rest);
                    index_to = -1;
                    isFirstCycle = true;
                    IHelper.log("result = " + result);
                    // insert the received data into a localstore table
                    String tablename = bridgeGet.getQuerysMap().get("table_name");
                    // Defaults to the bluetoothData table and writes the name back into the query
                    // map, so later records reuse it.
                    if (TextUtils.isEmpty(tablename)) {
                        tablename = "bluetoothData";
                        bridgeGet.getQuerysMap().put("table_name", tablename);
                    }
                    // Each record becomes a one-row JSON array whose data field is the decoded
                    // text. JSONObject.quote escapes quotes and control characters in it.
                    String data = "[{\"data\":" + JSONObject.quote(result) + "}]";
                    // The array is URL-encoded with Uri.encode because it travels as the js_value
                    // query value next to object and key.
                    String bridgeString = String.format("object=%s&js_value=%s&key=data", bridgeGet.getQuerysMap().get("table_name"), Uri.encode(data));
                    Bridge bridge = new BridgeLocalstore(Bridge.createBridge("LocalStore", "insert", bridgeString));
                    BridgeController controller = new BridgeController(bridge, baseContext);
                    controller.doBridge(0L); // runs without scheduler

                    // A fresh buffer, so the next record does not include this record's bytes.
                    baos = new ByteArrayOutputStream();
                    String cid_json = "";
                    // The cid query value is inserted raw, so it appears unquoted in the reply;
                    // for example, cid 12 gives , "cid":12.
                    if (!TextUtils.isEmpty(cid)) {
                        cid_json = ", \"cid\":" + cid;
                    }
                    String message = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
                            "bluetooth", "get_data", "\"success\"" + cid_json);
                    // Uses id 0, so the reply always goes out as a local broadcast.
                    postMessage(message, 0L);
                }
            } else if (to == null) {
                // no end marker: forward every chunk read so far
                sendResultToMainActivity(baos);
            }
        }
        // Reached at the end of the stream or, with isReadBytesByNumber, after the first record.
        // Only the buffer entry is removed here; the socket entry is left for the caller's cancel.
        in.close();
        openedOutputs.remove(dev);
    }

    /**
     * Copies in into a new buffer until the stream ends or, when amountToRead is nonzero, until
     * exactly that many bytes are read, trimming the last read. For example, 1500 takes 1024 bytes
     * and then 476 of the next read. Zero means read to the end. The buffer is also registered in
     * openedOutputs, and in is closed.
     */
    public OutputStream convertInputStreamToOutput(BluetoothDevice dev, InputStream in, int amountToRead) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        openedOutputs.put(dev, baos);
        byte[] buffer = new byte[1024];
        int n = 0, totalSize = 0;
        do {
            n = in.read(buffer);
            if (n == -1) {
                break;
            }
            if (amountToRead != 0) // in case when read bytes by number
            {
                if (n + totalSize > amountToRead) // if we read more then need
                {
                    n = amountToRead - totalSize;
                }
            }
            totalSize += n;
            baos.write(buffer, 0, n);
        }
        while ((amountToRead == 0 || totalSize != amountToRead) && n != -1);

        in.close();
        return baos;
    }

    /**
     * Connects only to a device that findDevices or the receiver has listed. An unknown address
     * does nothing and posts no reply, and a device that already has an open socket is not
     * connected again.
     */
    public void getDataFromDevice(String address, Bridge bridge) {
        for (BluetoothDevice dev : bluetoothDevices) {
            if (dev.getAddress().equals(address)) {
                if (!openedSockets.containsKey(dev)) {
                    ConnectThread cthread = new ConnectThread(dev, bridge);
                    cthread.start();
                }
                break;
            }
        }
    }

    private void closeAllSockets() {
        for (BluetoothDevice dev : openedSockets.keySet()) {
            try {
                openedSockets.get(dev).close();
                openedOutputs.get(dev).close();
            } catch (Exception e) {

            }
            openedSockets.remove(dev);
            openedOutputs.remove(dev);
        }
    }

    /**
     * Errors, including a missing entry, are ignored, and both map entries are removed either way.
     * A failure closing the socket skips closing the buffer.
     */
    private void closeSocket(BluetoothDevice dev) {
        try {
            openedSockets.get(dev).close();
            openedOutputs.get(dev).close();
        } catch (Exception e) {

        }
        openedSockets.remove(dev);
        openedOutputs.remove(dev);
    }

    private void closeSocketAndGetOutput(BluetoothDevice dev) { // close the socket and send the byte array from the output stream to main activity
        try {
            openedSockets.get(dev).close();
        } catch (Exception e) {

        }
        sendResultToMainActivity((ByteArrayOutputStream) openedOutputs.get(dev));
        openedSockets.remove(dev);
    }

    /**
     * Resets the device list to the bonded devices and starts discovery, and BluetoothReceiver
     * adds devices as they are found. With the adapter off, it only broadcasts ACTION_ENABLE_BT,
     * leaving the list empty. A nonzero timeout is in milliseconds; doAction passes 5000, after
     * which discovery is cancelled.
     */
    public void findDevices(int timeout) {
        bluetoothDevices.clear();
        if (mBluetoothAdapter == null) {
            Toast.makeText(baseContext, "Device does not support bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(ACTION_ENABLE_BT);
            baseContext.sendBroadcast(enableBtIntent);
        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    bluetoothDevices.add(device);
                }
            }

            mBluetoothAdapter.startDiscovery();
            if (timeout != 0) {
                Timer timer = new Timer("timer");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.cancelDiscovery();
                        // The timer cancels itself inside its own task, so its thread does not
                        // stay alive after the single run.
                        timer.cancel();
                    }
                }, timeout);
            }
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("test", e.getMessage());
        }
    }

    public HashMap<BluetoothDevice, BluetoothSocket> getOpenedSockets() {
        return openedSockets;
    }

    public HashMap<BluetoothDevice, OutputStream> getOpenedOutputs() {
        return openedOutputs;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Returns the list itself, not a copy; BluetoothReceiver adds found devices through this
     * getter.
     */
    public ArrayList<BluetoothDevice> getBluetoothDevices() {
        return bluetoothDevices;
    }

    /**
     * Fallback used when ConnectThread cannot connect. It builds the socket by calling the
     * device's createRfcommSocket by reflection on channel 1, and when connecting fails it closes
     * the socket and posts the error stored under key 3002.
     */
    private class ConnectThreadReflection extends Thread {
        private final BluetoothSocket mmSocket;
        BluetoothBridge bridge;

        public ConnectThreadReflection(BluetoothDevice device, Bridge bridgeGet) {
            // Use a temporary object that is later assigned to mmSocket, because mmSocket is final
            BluetoothSocket tmp = null;
            this.bridge = (BluetoothBridge) bridgeGet;
            // get reference of another method for connect
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                tmp = (BluetoothSocket) m.invoke(device, 1); // create bluetooth socket via reflection
            } catch (Exception e) {
            }
            // If the reflective call failed, mmSocket is null; connect then throws a
            // NullPointerException, which run's catch turns into the 3002 error reply.
            mmSocket = tmp;

        }

        public void run() {
            try {
                // Connect the device through the socket. This will block until it succeeds or throws an exception
                mmSocket.connect();
            } catch (Exception connectException) {
                // Unable to connect; close the socket and get out
                Log.e("test", "connect exception " + connectException.getMessage());
                // Closed before the reply is posted; cancel ignores any error, including one from
                // a null socket.
                cancel();
                // The code and message come from BluetoothBridge.BLUETOOTH_ERRORS under key 3002,
                // and the cid text comes just before the closing brace.
                String message = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}"
                        , "bluetooth", "get_data", BluetoothBridge.BLUETOOTH_ERRORS.get(3002).getErrorCode(),
                        BluetoothBridge.BLUETOOTH_ERRORS.get(3002).getErrorMessage(), bridge.generateCid());
                postMessage(message, 0);
                return;
            }
            IHelper.log("managing connection via reflection");
            // Manage the connection on this thread
            ConnectedThread thread = new MBluetoothHelper.ConnectedThread(mmSocket, bridge);
            // run() is called directly rather than start(), so reading continues on this thread
            // and this method returns only when reading ends.
            thread.run();
        }

        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Registers the socket in openedSockets as soon as it is built. On run it reads records from
     * the socket until the stream ends, then closes the socket through closeSocket; it does the
     * same after an IOException.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        Bridge bridge;

        public ConnectedThread(BluetoothSocket socket, Bridge bridgeGet) {
            mmSocket = socket;
            this.bridge = bridgeGet;
            // Registered before the stream is fetched, so getDataFromDevice will not start a
            // second connection to this device while reading.
            openedSockets.put(mmSocket.getRemoteDevice(), mmSocket);
            InputStream tmpIn = null;
            // Get the input stream, using a temp object because the member stream is final
            IHelper.log("getting input");
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e("test", "Error occured in connection thread " + e.getMessage());
                // On failure, the error under key 3004 is posted and mmInStream stays null, so run
                // reads nothing and only closes the socket.
                String message = String.format(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}"
                        , "bluetooth", "get_data", BluetoothBridge.BLUETOOTH_ERRORS.get(3004).getErrorCode(),
                        BluetoothBridge.BLUETOOTH_ERRORS.get(3004).getErrorMessage(), bridge.generateCid()));
                postMessage(message, 0);
            }
            IHelper.log("input got");
            mmInStream = tmpIn;

        }

        public void run() {
            try {
                // Uses no start marker and 0x0D as the end marker. Each record is stored, and the
                // success reply carries the bridge's cid query value.
                if (mmInStream != null)
                    convertInputStreamToByteArray(mmSocket.getRemoteDevice(), mmInStream, null, (byte) 0x0D, false, bridge.getQuerysMap().get("cid"), bridge);
                // Also runs when no stream could be opened, so the socket entry registered in the
                // constructor is removed.
                this.cancel();
            } catch (IOException e) {
                IHelper.log("Error occured in connection thread when running " + e.getMessage());
                // A read failure posts the error stored under key 3003 before closing.
                String message = String.format(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}"
                        , "bluetooth", "get_data", BluetoothBridge.BLUETOOTH_ERRORS.get(3003).getErrorCode(),
                        BluetoothBridge.BLUETOOTH_ERRORS.get(3003).getErrorMessage(), bridge.generateCid()));
                postMessage(message, 0);
                this.cancel();
            }
        }


        /**
         * Closes through the helper, so the device's entries in both openedSockets and
         * openedOutputs are removed.
         */
        public void cancel() {
            closeSocket(mmSocket.getRemoteDevice());
        }
    }

    /**
     * Started by getDataFromDevice. It opens an RFCOMM socket for a fixed service UUID, and if
     * creating the socket or connecting fails, it falls back to ConnectThreadReflection on this
     * same thread.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        Bridge bridge;

        public ConnectThread(BluetoothDevice device, Bridge bridgeGet) {
            // Use a temporary object that is later assigned to mmSocket, because mmSocket is final
            bridge = bridgeGet;
            BluetoothSocket tmp = null;
            mmDevice = device;
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                String serverUUIDSimpleBT = "00001105-0000-1000-8000-00805F9B34FB";
                UUID uuid = UUID.fromString(serverUUIDSimpleBT);
                IHelper.log("getting bluetooth socket from device  = " + device.getName() + " uuid = " + uuid);
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (Exception e) {
            }
            mmSocket = tmp;
        }

        public void run() {
            try {
                // Connect the device through the socket. This will block until it succeeds or throws an exception
                mmSocket.connect();
            } catch (Exception connectException) {
                // Unable to connect; close the socket and retry through the reflection socket
                Log.e("test", "connect exception " + connectException.getMessage());
                try {
                    mmSocket.close();
                } catch (Exception e) {
                }
                // run() rather than start(), so the fallback and its reading stay on this thread;
                // the return keeps the failed socket from being managed.
                new ConnectThreadReflection(mmDevice, bridge).run();
                return;
            }
            IHelper.log("managing connection");
            // Manage the connection on this thread
            ConnectedThread thread = new MBluetoothHelper.ConnectedThread(mmSocket, bridge);
            thread.run();

        }
    }

    // Bluetooth receiver
    public static class BluetoothReceiver extends BroadcastReceiver {

        MBluetoothHelper myMBluetoothHelper;
        MainActivity activity;

        public BluetoothReceiver(MBluetoothHelper helper, MainActivity act) {
            myMBluetoothHelper = helper;
            activity = act;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null helper is replaced by the shared instance, which also resets the static
            // baseContext to the activity.
            if (myMBluetoothHelper == null) {
                myMBluetoothHelper = MBluetoothHelper.getInstance(activity);
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The contains check prevents duplicates, such as a bonded device that findDevices
                // already listed and discovery finds again.
                if (!myMBluetoothHelper.getBluetoothDevices().contains(device)) {
                    myMBluetoothHelper.getBluetoothDevices().add(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                IHelper.log("found devices = " + myMBluetoothHelper.getBluetoothDevices().size());
                JSONArray jarray = new JSONArray();
                for (BluetoothDevice device : myMBluetoothHelper.getBluetoothDevices()) {
                    HashMap<String, String> rows = new HashMap<String, String>();
                    rows.put("address", device.getAddress());
                    rows.put("name", device.getName());
                    JSONObject json = new JSONObject(rows);
                    jarray.put(json);
                    IHelper.log(device.getName() + " address = " + device.getAddress());
                }
                // Relies on doAction having set currentBridge; its cid text is appended after the
                // device array.
                String cid = myMBluetoothHelper.currentBridge.generateCid();
                // Sent through the activity's postMessage rather than IHelper's, with a result
                // array of objects holding address and name.
                activity.postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}",
                        "bluetooth", "search_devices", jarray.toString() + cid));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                IHelper.log("starting discovery");
            } else if (MBluetoothHelper.ACTION_ENABLE_BT.equals(action)) {
                // Ask the user to enable Bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the user to turn Bluetooth on; the outcome returns to the activity under
                // BluetoothBridge.REQUEST_ENABLE_BT.
                activity.startActivityForResult(enableBtIntent, BluetoothBridge.REQUEST_ENABLE_BT);
            }
        }


    }

    /**
     * Stores the bridge for the later discovery reply, then dispatches on the action, ignoring
     * case. search_devices runs a 5000 ms discovery, get_data connects to the address query value,
     * and any other action only shows a toast.
     */
    @Override
    public void doAction(Bridge bridge, long id) {
        // The cast requires a BluetoothBridge; any other Bridge type throws ClassCastException
        // here, before the action is read.
        currentBridge = (BluetoothBridge) bridge;
        if (bridge.getAction().equalsIgnoreCase("search_devices")) {

            findDevices(5000);
        } else if (bridge.getAction().equalsIgnoreCase("get_data")) {
            getDataFromDevice(bridge.getQuerysMap().get("address"), bridge);
        } else {
            Toast.makeText(baseContext, "Wrong action in bridge", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only the BLUETOOTH permission of the caller or the app; when it is missing, a toast
     * is shown and false is returned.
     */
    @Override
    public boolean checkPermissions() {
        boolean permitted = false;
        if (baseContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(baseContext, "You don't have subscription for this update. Please contact Northwind Apps for subscription.", Toast.LENGTH_SHORT).show();
            permitted = false;
        } else {
            permitted = true;
        }
        return permitted;
    }
}
