/*
 * Checks permission handling. getPermissionsToAsk lists the manifest permissions.
 * featureBasedPermissions answers at once when everything is already granted; otherwise it
 * requests with code 121 and replies only on the answer to that code. The "OpenPermissionsDialog"
 * argument shows a dialog whose positive button opens the app's settings page. ask() runs one
 * request on a fresh activity and feeds it the given results.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	private final CordovaPlugin plugin = Host.plugin(activity, "GCMPlugin");

	private String ask(String permissions, int[] results) throws Exception {
		// fresh activity: the platform cancels a 2nd request not yet answered
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The recorder collects what the plugin on the fresh activity sends back.
		Host.Recorder page = new Host.Recorder(plugin.webView);
		Host.plugin(activity, "GCMPlugin").execute("featureBasedPermissions", new JSONArray().put(permissions), page);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(121, request.requestCode);
		// The argument may separate permissions with commas or spaces.
		assertArrayEquals(permissions.split("[ ,]"), request.requestedPermissions);
		// An answer with another request code must produce no reply.
		activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[2]);
		assertTrue(page.results.isEmpty());
		// 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. All zeros answer "GRANTED"; any -1
		// answers "DENIED".
		activity.onRequestPermissionsResult(121, request.requestedPermissions, results);
		return page.next().getStrMessage();
	}

	@Test
	public void listsManifestPermissions() throws Exception {
		JSONArray list = new JSONArray(Host.run(plugin, "getPermissionsToAsk", new JSONArray()).getMessage());
		// Ten entries, each with type, value and a name equal to the part after
		// "android.permission.". CAMERA is at index 5.
		assertEquals(10, list.length());
		assertEquals("{\"type\":\"permission\",\"value\":\"android.permission.CAMERA\",\"name\":\"CAMERA\"}",
				list.getString(5));
		assertEquals("READ_PHONE_STATE", list.getJSONObject(9).getString("name"));
	}

	@Test
	public void grantsAtOnceOrAfterTheUsersAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		// Already granted, so the answer comes back at once without a request.
		assertEquals("GRANTED", Host.run(plugin, "featureBasedPermissions",
				new JSONArray().put("android.permission.CAMERA")).getStrMessage());
		assertEquals("GRANTED", ask("android.permission.CAMERA,android.permission.ACCESS_FINE_LOCATION", new int[2]));
		assertEquals("DENIED", ask("android.permission.READ_PHONE_STATE android.permission.CAMERA", new int[] {0, -1}));
	}

	@Test
	public void dialogOpensAppSettings() throws Exception {
		plugin.execute("featureBasedPermissions", new JSONArray().put("OpenPermissionsDialog"),
				new Host.Recorder(plugin.webView));
		// Idling the main looper lets the dialog show before the click, and lets the click start
		// the activity.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The intent targets this app's package.
		assertEquals("package:com.brisaria.marsmalydemo", settings.getDataString());
	}
}
