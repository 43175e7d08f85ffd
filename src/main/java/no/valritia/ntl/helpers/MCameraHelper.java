/*
 * Turns bridge camera requests into a photo or video capture intent, picks the output file, and
 * sends the intent out as a local broadcast for another component to launch. When the capture
 * finishes, sendPostMessage reports a JSON result or error through postMessage. doAction must run
 * first because it stores the bridge, cid and submitTo that actionPhoto and actionVideo read. The
 * output path, media kind and delete flag are static fields shared between the capture step and
 * the later result callback, so a second capture started before the result arrives overwrites
 * them.
 */
package no.valritia.ntl.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeCamera;
import no.valritia.ntl.utils.StorageUtils;

public class MCameraHelper extends IHelper
{

	public final static String ACTION_CAMERA = "meds_action_camera";
	public final static String CAMERA_INTENT_EXTRA = "meds_camera_intent_extra";
	public final static String ACTIVITY_RESULT_EXTRA = "meds_activity_result_extra";
	private final static int CAMERA_OPEN_REQUEST = 1;

	private static MCameraHelper instance = null;
	/**
	 * Set only by a "record" request with remove_after_send=true; deleteFile clears it after
	 * deleting, and an "open" request leaves it as it was.
	 */
	private static boolean needToDelete = false;
	/**
	 * Absolute path of the last chosen output file; sendPostMessage reports it and its size.
	 */
	private static String deletePath;
	/**
	 * Either "photo" or "video"; reported as the "media" field of a successful result.
	 */
	private static String lastAction;

	Bridge cameraBridge;
	private String cid;
	private String submitTo;

	/**
	 * Replaces the shared baseContext on every call, even when the instance already exists, so
	 * later calls use whichever context was passed last.
	 */
	public static MCameraHelper getInstance(Context context)
	{
		baseContext = context;
		if (instance == null)
		{
			instance = new MCameraHelper();
		}

		return instance;
	}

	private MCameraHelper()
	{
	}

	/**
	 * A front-camera request needs more than one camera; otherwise error 6002 is posted and
	 * nothing is broadcast.
	 */
	public void actionPhoto(String path, String camera)
	{
		lastAction = "photo";
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if ("front".equals(camera))
		{
			// check if it is available
			int numberOfCameras = 1;
			// Below API level 9 the count stays 1, so a front-camera request always fails there.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) // Android 2.3+
			{
				numberOfCameras = Camera.getNumberOfCameras();
			}

			if (numberOfCameras <= 1)
			{
				// cid is appended unquoted, so it goes in as raw JSON text: a cid of 42 gives ,
				// "cid":42.
				postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "camera", "record", BridgeCamera.CAMERA_ERRORS.get(6002).getErrorCode(), BridgeCamera.CAMERA_ERRORS.get(6002).getErrorMessage(), cid != null ? ", \"cid\":" + cid : ""), 0);
				return;
			}
			cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		File file = null;
		// A path that getImageFile cannot resolve (null result) falls back to a timestamped file
		// in the public Pictures directory.
		if(path != null && !TextUtils.isEmpty(path)){
			file = getImageFile(path);
			
			if(file == null){
				file = getStandardImageFile();
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
		}else{
			file = getStandardImageFile();
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		
		// Stored before the broadcast so that the later result callback can report and possibly
		// delete this file.
		deletePath = file.getAbsolutePath();
		final Intent result = new Intent(ACTION_CAMERA);
		result.putExtra(CAMERA_INTENT_EXTRA, cameraIntent);
		// "open" maps to ACTION_OPEN_CAMERA_REQUEST and any other action to
		// ACTION_RECORD_CAMERA_REQUEST. sendPostMessage builds a message only for these two codes,
		// so this value decides the reported action.
		result.putExtra(ACTIVITY_RESULT_EXTRA, cameraBridge.getAction().equalsIgnoreCase("open") ? BridgeCamera.ACTION_OPEN_CAMERA_REQUEST : BridgeCamera.ACTION_RECORD_CAMERA_REQUEST);
		LocalBroadcastManager.getInstance(baseContext).sendBroadcast(result);
	}

	
	/**
	 * Same flow as actionPhoto, but with the video capture intent, getVideoFile and a fallback
	 * into the public Movies directory.
	 */
	public void actionVideo(String path, String camera)
	{
		lastAction = "video";
		final Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		if ("front".equals(camera))
		{
			// check if it is available
			int numberOfCameras = 1;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) // Android 2.3+
			{
				numberOfCameras = Camera.getNumberOfCameras();
			}

			if (numberOfCameras <= 1)
			{
				postMessage(String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "camera", "record", BridgeCamera.CAMERA_ERRORS.get(6002).getErrorCode(), BridgeCamera.CAMERA_ERRORS.get(6002).getErrorMessage(), cid != null ? ", \"cid\":" + cid : ""), 0);
				return;
			}
			cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		File file = null;
		if(path != null && !TextUtils.isEmpty(path)){
			file = getVideoFile(path);
			
			if(file == null){
				file = getStandardVideoFile();
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
		}else{
			file = getStandardVideoFile();
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		
		deletePath = file.getAbsolutePath();

		final Intent result = new Intent(ACTION_CAMERA);
		result.putExtra(CAMERA_INTENT_EXTRA, cameraIntent);
		result.putExtra(ACTIVITY_RESULT_EXTRA, cameraBridge.getAction().equalsIgnoreCase("open") ? BridgeCamera.ACTION_OPEN_CAMERA_REQUEST : BridgeCamera.ACTION_RECORD_CAMERA_REQUEST);
		LocalBroadcastManager.getInstance(baseContext).sendBroadcast(result);
	}
	
	
	/**
	 * Creates the Pictures directory if it is missing, but not the file itself; the name is the
	 * current time in milliseconds plus ".png".
	 */
	public File getStandardImageFile(){
		File mediaStorage = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (! mediaStorage.exists()){
			mediaStorage.mkdirs();
		}
		
		File file = new File(mediaStorage+File.separator, String.valueOf(System.currentTimeMillis())+".png");
		
		return file;
	}
	public File getStandardVideoFile(){
		File mediaStorage = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (! mediaStorage.exists()){
			mediaStorage.mkdirs();
		}
		
		File file = new File(mediaStorage+File.separator, String.valueOf(System.currentTimeMillis())+".mp4");
		
		return file;
	}
	
	public File getVideoFile(String savePath){
		File dir = null;
		try{
			String prefix = savePath.contains(":") ? savePath.substring(0, savePath.indexOf(":")+3) : "";
			if("relhtml://".equals(prefix)){
				dir = new File(StorageUtils.getAppExternalDir(baseContext),"unzipped");
			}else if("relapp://".equals(prefix)){
				dir = baseContext.getExternalFilesDir(null);
			}else{
				dir = Environment.getExternalStorageDirectory();
			}
			
			String path = savePath.substring(prefix.length());
			
			if(path != null && !TextUtils.isEmpty(path)){
				Uri p = Uri.parse(path);
				for (String s : p.getPathSegments()) {
					dir = new File(dir,s);
	                // Only the last segment is kept as a file name. Because the test compares
	                // text, a middle segment equal to the file name is not created as a directory.
	                if(!s.equals(p.getLastPathSegment())) dir.mkdir();
				}
			}
		}catch(Exception e){
			dir = null;
		}
		return dir;
	}
	
	/**
	 * Resolves savePath exactly as getVideoFile does, and also logs the result.
	 */
	public File getImageFile(String savePath){
		File dir = null;
		try{
			String prefix = savePath.contains(":") ? savePath.substring(0, savePath.indexOf(":")+3) : "";
			if("relhtml://".equals(prefix)){
				dir = new File(StorageUtils.getAppExternalDir(baseContext),"unzipped");
			}else if("relapp://".equals(prefix)){
				dir = baseContext.getExternalFilesDir(null);
			}else{
				dir = Environment.getExternalStorageDirectory();
			}
			
			String path = savePath.substring(prefix.length());
			
			if(path != null && !TextUtils.isEmpty(path)){
				Uri p = Uri.parse(path);
				for (String s : p.getPathSegments()) {
					// getExternalFilesDir can return null, in which case the first segment starts
					// a relative path.
					dir = (dir == null) ? new File(s) : new File(dir,s);
	                if(!s.equals(p.getLastPathSegment())) dir.mkdir();
				}
			}
			// If dir is still null here, getAbsolutePath throws and the catch turns the result
			// into null.
			IHelper.log("file = "+dir.getAbsolutePath());
		}catch(Exception e){
			dir = null;
		}
		return dir;
	}

	/**
	 * cid and submitTo keep their values from earlier calls when this request omits them.
	 */
	@Override
	public void doAction(Bridge bridge, long sc_id)
	{
		cameraBridge = bridge;

		if (bridge.getQuerysMap().containsKey("submitTo"))
			submitTo = bridge.getQuerysMap().get("submitTo");

		if (bridge.getQuerysMap().containsKey("cid"))
			cid = bridge.getQuerysMap().get("cid");

		if (bridge.getAction().equalsIgnoreCase("open"))
		{
			// containsValue checks every query value, so any parameter whose value is "video"
			// selects video, and video wins over photo. "open" passes null path and camera, which
			// means a standard file and the default camera.
			if (bridge.getQuerysMap().containsValue("video"))
			{
				actionVideo(null, null);
			}
			else if (bridge.getQuerysMap().containsValue("photo"))
			{
				actionPhoto(null, null);
			}
		}
		else if (bridge.getAction().equalsIgnoreCase("record"))
		{
			final String path = bridge.getQuerysMap().get("path");
			final String camera = bridge.getQuerysMap().get("camera");

			// Only the exact lowercase string "true" enables deletion.
			if (bridge.getQuerysMap().containsKey("remove_after_send") && bridge.getQuerysMap().get("remove_after_send").equals("true"))
			{
				needToDelete = true;
			}
			else
			{
				needToDelete = false;
			}

			if (bridge.getQuerysMap().containsValue("video"))
			{
				actionVideo(path, camera);
			}
			else if (bridge.getQuerysMap().containsValue("photo"))
			{
				actionPhoto(path, camera);
			}
		}
		else
		{
			Toast.makeText(baseContext, "Wrong action in bridge", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success the message has the form bridge:{"api": "camera", "action": "record", "result":
	 * {"path":"…", "size":N, "media":"photo", "cid":7}}. Here cid sits inside the result object,
	 * while in errors it is a top-level field. An unknown requestCode leaves resultJson empty, and
	 * that empty string is still posted.
	 */
	public void sendPostMessage(final int resultCode, int requestCode)
	{
		String resultJson = "";
		String cid_json = "";
		if (cid != null)
			cid_json = ", \"cid\":" + cid;
		if (resultCode == Activity.RESULT_OK)
		{
			File f = new File(deletePath);
			// File.length gives 0 when the file does not exist, for example when the capture app
			// wrote nothing.
			final String jsonResult = String.format("{\"path\":\"%s\", \"size\":%d, \"media\":\"%s\"}", deletePath, f.length(), lastAction);
			if (requestCode == BridgeCamera.ACTION_OPEN_CAMERA_REQUEST)
			{
				resultJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "camera", "open", jsonResult + cid_json);
			}
			else if (requestCode == BridgeCamera.ACTION_RECORD_CAMERA_REQUEST)
			{
				resultJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}", "camera", "record", jsonResult + cid_json);
			}
		}
		else
		{
			if (requestCode == BridgeCamera.ACTION_OPEN_CAMERA_REQUEST)
			{
				resultJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "camera", "open", BridgeCamera.CAMERA_ERRORS.get(6006)
						.getErrorCode(), BridgeCamera.CAMERA_ERRORS.get(6006).getErrorMessage(), cid_json);
			}
			else if (requestCode == BridgeCamera.ACTION_RECORD_CAMERA_REQUEST)
			{
				resultJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "camera", "record", BridgeCamera.CAMERA_ERRORS.get(6006)
						.getErrorCode(), BridgeCamera.CAMERA_ERRORS.get(6006).getErrorMessage(), cid_json);
			}
		}
		// Runs before posting, so when deletion is requested the reported path is already gone by
		// the time the message is delivered.
		deleteFile();
		postMessage(resultJson, 0);
	}

	private void deleteFile()
	{
		if (needToDelete && deletePath != null && !TextUtils.isEmpty(deletePath))
		{
			File file = new File(deletePath);
			file.delete();
			// Clearing both fields stops a repeated result from deleting anything again.
			deletePath = null;
			needToDelete = false;
		}
	}

	/**
	 * True only if the CAMERA permission is granted to the caller or to this process.
	 */
	@Override
	public boolean checkPermissions()
	{

		if (baseContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			Toast.makeText(baseContext, "You don't have subscription for this update. Please contact Brightfield Media for subscription.", Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			return true;
		}

	}
}
