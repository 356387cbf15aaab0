/*
 * Calls the plugin's device-facing actions and checks their answers against Robolectric shadows
 * that the tests configure. The actions cover external-storage files, permissions, RAM,
 * connectivity and signal strength, location, settings redirects, app update flags and message
 * JSON. Memory replaces the process memory lookup with values derived from the pid, so the RAM
 * totals are predictable. Each test instance builds its own activity and plugin in field
 * initialisers. Actions that reply through side effects only are run through silent(), and the
 * activities they start are read back through started().
 */
package com.brisaria.marsmalydemo.app;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Color;
import android.location.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobsTest.Memory.class)
public class DeviceJobsTest {
	/**
	 * Reads only pids[0] and returns one entry, with pss = pid, private dirty = 10 × pid and
	 * shared dirty = 100 × pid. With processes 1 and 2, getRamDetails must sum to 1+2 = 3, 10+20 =
	 * 30 and 100+200 = 300.
	 */
	@Implements(ActivityManager.class)
	public static class Memory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			var m = new Debug.MemoryInfo();
			m.dalvikPss = pids[0];
			m.dalvikPrivateDirty = 10 * pids[0];
			m.dalvikSharedDirty = 100 * pids[0];
			return new Debug.MemoryInfo[] {m};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	private final CordovaPlugin plugin = Host.plugin(activity, "GCMPlugin");

	private String run(String action, Object... args) throws Exception {
		PluginResult r = Host.run(plugin, action, new JSONArray(args));
		return r.getStrMessage() != null ? r.getStrMessage() : r.getMessage();
	}

	private void silent(String action, Object... args) throws Exception {
		// For actions that only act and never reply: asserts that the recorder received no result.
		var r = new Host.Recorder(plugin.webView);
		plugin.execute(action, new JSONArray(args), r);
		assertTrue(r.results.isEmpty());
	}

	private String started() {
		// getNextStartedActivity consumes the intent, so consecutive calls see consecutive
		// launches.
		return shadowOf(app).getNextStartedActivity().toUri(0);
	}

	private File write(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		// Writes three bytes, which is why size answers "3".
		Files.write(f.toPath(), "abc".getBytes());
		return f;
	}

	@Test
	public void files() throws Exception {
		String ext = Environment.getExternalStorageDirectory() + "/";
		AppConfig.dirName = "docs";
		// With dirName set, the path is the app's Android/data folder plus dirName. With null it
		// is the external storage root.
		assertEquals(ext + "Android/data/com.brisaria.marsmalydemo/docs/", run("getFilePath"));
		AppConfig.dirName = null;
		assertEquals(ext, run("getFilePath"));
		assertEquals(ext, run("getNotfFilePath"));
		String u = "file://" + write(ext + "a");
		assertEquals("3", run("size", u));
		assertEquals("true", run("checkFilePathExistOrNot", u));
		// autoDeleteFiles takes an array of file URIs. After it runs, size reports "0" and the
		// existence check reports "false".
		run("autoDeleteFiles", new JSONArray().put(u));
		assertEquals("0", run("size", u));
		assertEquals("false", run("checkFilePathExistOrNot", u));
		File f = write(ext + "b");
		// A bare name is resolved against the file path, which is the storage root here because
		// dirName is null.
		assertEquals("OK", run("deleteFile", new JSONArray().put("b")));
		assertFalse(f.exists());
		f = write(ext + "d/n/x.xml");
		// The arguments "n", "x.xml", "d" remove ext + "d/n/x.xml": the third names the outer
		// folder, the first the subfolder and the second the file.
		silent("deleteNotificationFile", "n", "x.xml", "d");
		assertFalse(f.exists());
	}

	private static NetworkInfo net(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
	}

	@Test
	public void deviceFacts() throws Exception {
		shadowOf(app).grantPermissions("android.permission.CAMERA");
		// Only CAMERA is granted, so fine location reads "Denied".
		assertTrue(run("getdevicePermissionsInfo").contains("\"fineLocation\":\"Denied\",\"Camera\":\"Granted\""));
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("a", 1, null), new ActivityManager.RunningAppProcessInfo("b", 2, null)));
		assertEquals("{\"totalRam\":3,\"privateRam\":30,\"sharedRam\":300}", run("getRamDetails"));
		var cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
		cm.setActiveNetworkInfo(null);
		assertEquals("false", run("checkNetworkStatus"));
		cm.setActiveNetworkInfo(net(TYPE_WIFI));
		assertEquals("true", run("checkNetworkStatus"));
		var wm = shadowOf(app.getSystemService(WifiManager.class));
		wm.setWifiState(WifiManager.WIFI_STATE_ENABLED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("b");
		wm.setConnectionInfo(info);
		// Robolectric's calculateSignalLevel(rssi, 101) is 100
		wm.setScanResults(Arrays.asList(ShadowScanResult.newInstance("s", "b", "", -60, 1)));
		// On Wi-Fi the strength comes from the scan result whose BSSID matches the connection info
		// ("b").
		assertEquals("100", run("networkStrength"));
		cm.setActiveNetworkInfo(net(TYPE_MOBILE));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.<CellInfo>asList(
				CellInfoGsmBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build()).build()));
		// On mobile the strength is the GSM cell's RSSI in dBm, passed through as -73.
		assertEquals("-73", run("networkStrength"));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.<CellInfo>asList(CellInfoLteBuilder.newBuilder().build()));
		// An LTE cell built with defaults gives no usable value, and the action answers with ERROR
		// status.
		assertEquals(PluginResult.Status.ERROR.ordinal(), Host.run(plugin, "networkStrength", new JSONArray()).getStatus());
	}

	private static Location at(String provider, float accuracy) {
		var l = new Location(provider);
		// Longitude is left at 0. getGPS prints latitude~longitude~accuracy~altitude, so this
		// gives "1.0~0.0~5.0~3.0".
		l.setLatitude(1);
		l.setAltitude(3);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void location() throws Exception {
		var lm = shadowOf(activity.getSystemService(LocationManager.class));
		lm.setProviderEnabled("gps", false);
		assertEquals("Error", run("isGPSEnabled"));
		// With GPS off, isGPSEnabled answers "Error" and Status falls back to "NETWORK".
		assertEquals("NETWORK", run("Status"));
		lm.setProviderEnabled("gps", true);
		lm.setProviderEnabled("network", true);
		assertEquals("OK", run("isGPSEnabled"));
		assertEquals("GPS", run("Status"));
		lm.setLastKnownLocation("gps", at("gps", 5));
		lm.setLastKnownLocation("network", at("network", 50));
		// The gps fix (accuracy 5) is reported rather than the network fix (accuracy 50).
		assertEquals("1.0~0.0~5.0~3.0", run("getGPS"));
		silent("redirectToSettings");
		assertTrue(started().contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Test
	public void settingsScreens() throws Exception {
		silent("dateSettingRedirect");
		assertTrue(started().contains(Settings.ACTION_DATE_SETTINGS));
		// Passing "true" opens the date settings and answers "true".
		assertEquals("true", run("automaticDateTime", "true"));
		assertTrue(started().contains(Settings.ACTION_DATE_SETTINGS));
		for (int on = 0; on < 2; on++) {
			Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, on);
			// Passing "false" reads AUTO_TIME: 0 must answer "false" and 1 must answer "true".
			assertEquals((on == 1) + "", run("automaticDateTime", "false"));
		}
		silent("redirectToAppStore");
		assertTrue(started().startsWith("market://details?id=com.brisaria.marsmalydemo"));
		silent("SetStatusBarColor", "#FF0000");
		// The "#FF0000" argument must end up as Color.RED on the window's status bar.
		assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
	}

	@Test
	public void acknowledged() throws Exception {
		silent("messages");
		// messages replies with nothing, while FetchOutletDistanceThroughJava answers "true".
		assertEquals("true", run("FetchOutletDistanceThroughJava"));
	}

	@Test
	public void appUpdate() throws Exception {
		// The first argument picks the sub-command. NoUpdate stores "2.1", which NoUpdateVersion
		// then returns.
		run("AppUpdate", "NoUpdate", "2.1");
		assertEquals("2.1", run("AppUpdate", "NoUpdateVersion"));
		assertEquals("false", run("AppUpdate", "DropTables"));
	}

	@Test
	public void messageJson() {
		JSONObject m = GCMPlugin.buildMessageJson("Ann", "hi", "text");
		// id and time differ on every call, so they are removed before the comparison; id must be
		// a Long.
		assertTrue(m.remove("id") instanceof Long && m.remove("time") != null);
		assertEquals("{\"payload\":\"hi\",\"contentType\":\"text\",\"sender\":\"Ann\",\"category\":\"text\"}", m.toString());
		m = GCMPlugin.buildMessageJson("Ann", "{\"from\":\"Bob\"}", "news");
		// When the payload is JSON with "from", the sender comes from it and the category from the
		// third argument.
		assertEquals("Bob news", m.opt("sender") + " " + m.opt("category"));
	}
}
