/*
 * Robolectric tests of the device bridges. A bridge link names an API, an action, parameters and a
 * cid. The matching bridge drives a shadowed device: location, compass sensors, camera intents or
 * Bluetooth. The answer returns to the page as a bridge: JSON message carrying that cid. Links go
 * in through TestApp.click, as from a page, or straight to a BridgeController over
 * TestApp.subscribed(activity). Repeating bridges, started with a frequency parameter or as
 * on_change, end with status=stop. The tests check the stop by loading about:blank and seeing that
 * nothing replaces it.
 */
package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.BridgeController;
import no.valritia.ntl.helpers.MBluetoothHelper;
import no.valritia.ntl.sync.SyncProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = TestApp.launch();
		// Registered before every test, so that any call the camera bridge makes to the MediaStore
		// authority reaches MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** The device's MediaStore, as far as the camera intents need it: a scanned file keeps its file Uri. */
	public static class MediaStoreStandIn extends SyncProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	private void grant(String... permissions) {
		// Permissions go to the application, where the bridges check them.
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}

	private void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The fix is stamped with the current time, and idle runs the main looper so that location
		// listeners receive it.
		location.setTime(System.currentTimeMillis());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		TestApp.idle();
	}

	private void clear() {
		// about:blank marks that no answer has loaded since; later checks compare against it or
		// search the next answer.
		activity.webview.loadUrl("about:blank");
	}

	@Test
	public void gpsCurrentLocationAnswersTheNextFix() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.click(activity, "bridge://GPS/current_location?cid=21");
		fix(59.91, 10.75);
		// The exact answer format: api, action, a result object holding lat and lon, then the cid.
		// The spacing is part of what is compared.
		assertEquals("bridge:{\"api\": \"GPS\", \"action\": \"current_location\", \"result\": {\"lat\":59.91,\"lon\":10.75} , \"cid\":21}",
				TestApp.answer(activity, 21));
	}

	@Test
	public void gpsCurrentLocationWithFrequencyAnswersEachPeriodUntilStatus() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.click(activity, "bridge://GPS/current_location?frequency=2&cid=22");
		fix(59.91, 10.75);
		// The test expects one repeat answer for each two seconds of main-looper time when
		// frequency=2.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(TestApp.answer(activity, 22).contains("{\"lat\":59.91,\"lon\":10.75}"));
		clear();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The page was blanked, so a fresh current_location answer shows that the repeat ran
		// again.
		assertTrue(TestApp.answer(activity, 22).contains("\"current_location\""));

		// The stop link carries no cid; it ends the running repeat for that action.
		TestApp.click(activity, "bridge://GPS/current_location?status=stop");
		clear();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Five seconds is more than two periods, and nothing has replaced about:blank.
		assertEquals("about:blank", TestApp.lastLoaded(activity));
	}

	@Test
	public void gpsLastKnownAnswersTheLastFixOr2002() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.click(activity, "bridge://GPS/last_known?cid=23");
		// Before any fix exists, last_known answers with error code 2002 instead of a location.
		assertTrue(TestApp.answer(activity, 23).contains("\"error\": {\"code\":2002"));
		fix(1.5, 2.5);
		TestApp.click(activity, "bridge://GPS/last_known?cid=24");
		assertTrue(TestApp.answer(activity, 24).contains("\"result\": {\"lat\":1.5,\"lon\":2.5}"));
	}

	@Test
	public void gpsOnChangeAnswersMovesOfMoreThanTenMetresUntilStatus() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.click(activity, "bridge://GPS/on_change?cid=25");
		fix(59.91, 10.75);
		// 0.00002 degrees of latitude times about 111 km per degree is about 2.2 m, under the
		// ten-metre threshold, so no on_change answer loads.
		fix(59.91002, 10.75);
		assertFalse(TestApp.lastLoaded(activity).contains("on_change"));
		// 0.001 degrees of latitude is about 111 m from the first fix, well past ten metres, so
		// this fix is answered.
		fix(59.911, 10.75);
		assertTrue(TestApp.answer(activity, 25).contains("\"action\": \"on_change\", \"result\": {\"lat\":59.911,\"lon\":10.75}"));

		TestApp.click(activity, "bridge://GPS/on_change?status=stop");
		clear();
		fix(59.95, 10.75);
		assertEquals("about:blank", TestApp.lastLoaded(activity));

		// asked twice, one stop ends it
		TestApp.click(activity, "bridge://GPS/on_change?cid=26");
		// The same cid registered twice must not leave a second listener running after a single
		// stop.
		TestApp.click(activity, "bridge://GPS/on_change?cid=26");
		TestApp.click(activity, "bridge://GPS/on_change?status=stop");
		// A move of 0.05 degrees, about 5.5 km, would be answered by any listener still running.
		fix(59.90, 10.75);
		assertEquals("about:blank", TestApp.lastLoaded(activity));
	}

	@Test
	public void gpsOffShowsTheSettingsDialog() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the GPS provider off, the bridge shows a settings dialog rather than waiting for a
		// fix. The title is compared exactly as the app spells it.
		shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TestApp.click(activity, "bridge://GPS/current_location?cid=26");
		assertEquals("GPS is settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void mapShowPinsOpensTheMapAtTheFirstPinOr2003() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.click(activity, "bridge://map/show_pins?val=pins&cid=27");
		// The link names a page variable through val. answerVariable hands back its value, here a
		// list of two pins.
		TestApp.answerVariable(activity, "[{\"lat\":1.5,\"lon\":2.5},{\"lat\":3,\"lon\":4}]", null);
		Intent map = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Only the first pin is shown: geo with that point, the same point as the query with its
		// comma encoded as %2C, and zoom 16.
		assertEquals("geo:1.5,2.5?q=1.5%2C2.5&z=16", map.getDataString());
		assertEquals("bridge:{\"api\": \"map\", \"action\": \"show_pins\", \"result\": \"success\", \"cid\":27}", TestApp.answer(activity, 27));

		TestApp.click(activity, "bridge://map/show_pins?val=pins&cid=28");
		// A lone object holding only a latitude gets error 2003 instead of a map.
		TestApp.answerVariable(activity, "{\"lat\":1.5}", null);
		assertTrue(TestApp.answer(activity, 28).contains("\"error\": {\"code\":2003"));
	}

	private Sensor[] compassSensors() {
		// Declares the compass feature and adds one accelerometer and one magnetic sensor to the
		// shadow SensorManager.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		return new Sensor[]{accelerometer, magnetic};
	}

	/** The device lies flat, its top pointing east: magnetic north lies to its left. */
	private String headingAnswer(Sensor[] sensors, int cid) throws InterruptedException {
		SensorManager manager = activity.getSystemService(SensorManager.class);
		// Feeds sensor pairs up to 300 times, 10 ms apart (about three seconds), until an answer
		// with this cid has loaded. String.valueOf keeps a null page from failing the check.
		for (int i = 0; i < 300 && !String.valueOf(TestApp.lastLoaded(activity)).contains("\"cid\":" + cid); i++) {
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[0], new float[]{0, 0, 9.81f}).build());
			// From gravity (0, 0, 9.81) and field (-22, 0, -40), SensorManager.getRotationMatrix
			// gives rows (0,1,0), (-1,0,0) and (0,0,1). getOrientation then gives an azimuth of
			// atan2(1, 0) = 90 degrees, the heading the tests expect.
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[1], new float[]{-22, 0, -40}).build());
			TestApp.idle();
			Thread.sleep(10);
		}
		return TestApp.answer(activity, cid);
	}

	@Test
	public void compassCurrentHeadingAnswersOnceOrEachPeriodUntilStatus() throws Exception {
		Sensor[] sensors = compassSensors();
		// Without a frequency the compass answers once, for cid 31.
		new BridgeController(Bridge.getBridge("bridge://compass/current_heading?cid=31"), TestApp.subscribed(activity)).doBridge(0);
		assertEquals("bridge:{\"api\": \"compass\", \"action\": \"current_heading\", \"result\": {\"magnetic_heading\" : 90.0} , \"cid\":31}",
				headingAnswer(sensors, 31));

		new BridgeController(Bridge.getBridge("bridge://compass/current_heading?frequency=1&cid=32"), TestApp.subscribed(activity)).doBridge(0);
		assertTrue(headingAnswer(sensors, 32).contains("90.0"));
		clear();
		// The page was blanked, so a second answer for cid 32 shows that the frequency=1 repeat
		// fired again.
		assertTrue(headingAnswer(sensors, 32).contains("90.0"));
		new BridgeController(Bridge.getBridge("bridge://compass/current_heading?status=stop"), TestApp.subscribed(activity)).doBridge(0);
		clear();
		// Real time has to pass here, not only looper time, as with the sleeps in headingAnswer.
		// 1.5 s is more than one period at frequency=1.
		Thread.sleep(1500);
		TestApp.idle();
		assertEquals("about:blank", TestApp.lastLoaded(activity));
	}

	@Test
	public void compassWithoutASensorAnswers7002() throws Exception {
		new BridgeController(Bridge.getBridge("bridge://compass/current_heading?cid=33"), TestApp.subscribed(activity)).doBridge(0);
		// No sensors were added in this test, so the compass bridge answers error 7002.
		assertTrue(TestApp.answer(activity, 33).contains("\"error\": {\"code\":7002"));
	}

	@Test
	public void cameraRecordAnswersTheSavedPhotoAndRemovesItAfterSend() throws Exception {
		grant(Manifest.permission.CAMERA);
		// The path is encoded so that its scheme and slashes survive as a single query value.
		TestApp.click(activity, "bridge://camera/record?media=photo&camera=back&path=" + Uri.encode("relapp://shots/day1/p.png")
				+ "&remove_after_send=true&cid=41");
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A relapp path resolves under the app's external files folder, and its subfolders are
		// kept.
		assertEquals(new File(activity.getExternalFilesDir(null), "shots/day1/p.png"), photo);
		FileOutputStream out = new FileOutputStream(photo);
		// 123 bytes, so the answer's size must read 123.
		out.write(new byte[123]);
		out.close();

		// RESULT_OK with no data intent: the answer comes from the file the camera was asked to
		// write.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("bridge:{\"api\": \"camera\", \"action\": \"record\", \"result\": {\"path\":\"" + photo.getAbsolutePath()
				+ "\", \"size\":123, \"media\":\"photo\"}, \"cid\":41}", TestApp.answer(activity, 41));
		// remove_after_send=true deletes the photo once its answer has been sent.
		assertFalse(photo.exists());

		// a path without a scheme lies in the external storage
		TestApp.click(activity, "bridge://camera/record?media=photo&path=" + Uri.encode("shots/p.png") + "&cid=45");
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Unlike a relapp path, this one resolves under the external storage root, not under the
		// app's own folder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "shots/p.png").getPath(),
				((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	@Test
	public void cameraOpenAnswersThroughTheActivityResultOr6006() throws Exception {
		grant(Manifest.permission.CAMERA);
		TestApp.click(activity, "bridge://camera/open?media=video&cid=42");
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// Even without a path parameter, the open action answers with a path for the recording.
		assertTrue(TestApp.answer(activity, 42).contains("\"action\": \"open\", \"result\": {\"path\":"));

		TestApp.click(activity, "bridge://camera/open?media=photo&cid=43");
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A cancelled capture gives error 6006 under the open action.
		assertTrue(TestApp.answer(activity, 43).contains("\"action\": \"open\", \"error\": {\"code\":6006"));
	}

	@Test
	public void cameraFrontWithoutAFrontCameraAnswers6002() throws Exception {
		grant(Manifest.permission.CAMERA);
		TestApp.click(activity, "bridge://camera/record?media=video&camera=front&cid=44");
		// Under the test name's premise of no front camera, camera=front gives error 6002.
		assertTrue(TestApp.answer(activity, 44).contains("\"error\": {\"code\":6002"));
	}

	@Test
	public void bluetoothSearchAsksToEnableThenListsPairedAndDiscoveredDevices() throws Exception {
		grant(Manifest.permission.BLUETOOTH);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("Scale");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		// Bluetooth starts off, so the search must first ask for it to be turned on.
		shadowOf(adapter).setEnabled(false);

		TestApp.click(activity, "bridge://bluetooth/search_devices?cid=51");
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// The adapter is enabled before the result arrives, as the system would do on the user's
		// consent.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);

		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(found).setName("Thermometer");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// One found device and the end of discovery; the answer must list both the paired device
		// and the discovered one.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		TestApp.idle();
		String answer = TestApp.answer(activity, 51);
		assertTrue(answer, answer.contains("{\"address\":\"00:11:22:33:44:55\",\"name\":\"Scale\"}"));
		assertTrue(answer, answer.contains("{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Thermometer\"}"));
	}

	/** A paired device that an earlier search listed. */
	private BluetoothDevice listedDevice() {
		grant(Manifest.permission.BLUETOOTH);
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Runs a search directly with 0, so that the paired device is listed before get_data names
		// it by address.
		MBluetoothHelper.getInstance(activity).findDevices(0);
		return paired;
	}

	@Test
	public void bluetoothGetDataStoresEachReadingAndAnswersSuccess() throws Exception {
		BluetoothDevice paired = listedDevice();

		// The readings are written into this socket's shadow input stream below.
		BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.randomUUID());
		new BridgeController(Bridge.getBridge("bridge://bluetooth/get_data?address=00:11:22:33:44:55&table_name=weights&cid=52"),
				TestApp.subscribed(activity)).doBridge(0);
		// a search meanwhile leaves the readings in get_data's table
		new BridgeController(Bridge.getBridge("bridge://bluetooth/search_devices?cid=56"), TestApp.subscribed(activity)).doBridge(0);
		// Two readings, each ended by \r. The quotes and the & in the second check that it is
		// stored as plain text and escaped in the JSON answer.
		shadowOf(socket).getInputStreamFeeder().write("12.5\r13 \"kg\"&x=1\r".getBytes("UTF-8"));
		shadowOf(socket).getInputStreamFeeder().flush();
		assertEquals("bridge:{\"api\": \"bluetooth\", \"action\": \"get_data\", \"result\": \"success\", \"cid\":52}", TestApp.answer(activity, 52));
		// Closing the feeder ends the stream, and the short sleep gives the reading time to finish
		// before the table is queried.
		shadowOf(socket).getInputStreamFeeder().close();
		Thread.sleep(200);

		new BridgeController(Bridge.getBridge("bridge://LocalStore/select?object=weights&cid=53"), TestApp.subscribed(activity)).doBridge(0);
		String rows = TestApp.answer(activity, 53);
		// Quotes in the stored reading come back escaped as \" in the select answer.
		assertTrue(rows, rows.contains("\"data\":\"12.5\"") && rows.contains("\"data\":\"13 \\\"kg\\\"&x=1\""));
	}

	@Test
	public void bluetoothGetDataAnswers3002WhenTheSocketCannotConnect() throws Exception {
		BluetoothDevice paired = listedDevice();
		// the device is out of reach and bluetooth has since been turned off
		paired.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		TestApp.click(activity, "bridge://bluetooth/get_data?address=00:11:22:33:44:55&cid=54");
		// A socket that cannot connect makes get_data answer error 3002.
		assertTrue(TestApp.answer(activity, 54).contains("\"error\": {\"code\":3002"));
	}
}
