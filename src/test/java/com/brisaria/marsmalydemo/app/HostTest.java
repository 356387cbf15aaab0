/*
 * Builds MainActivity from a VIEW intent and checks the plugin host. It confirms that "GCMPlugin"
 * resolves to a GCMPlugin, that Device.uuid comes from ANDROID_ID, and that the entry URL is kept
 * until deleteEntryURL clears it.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

	@Test
	public void startsWithPluginAndKeepsEntryUrl() throws Exception {
		// Set before the activity is built, so Device.uuid takes this value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("marsmaly://open/42"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		CordovaPlugin plugin = Host.plugin(activity, "GCMPlugin");

		assertTrue(plugin instanceof GCMPlugin);
		assertEquals("a1b2", Device.uuid);
		assertEquals("com.brisaria.marsmalydemo", Host.run(plugin, "getAppPackageName", new JSONArray()).getStrMessage());
		assertTrue(Host.run(plugin, "getFilePath", new JSONArray()).getStrMessage().endsWith("/"));
		// The intent's data URI is returned as the entry URL.
		assertEquals("marsmaly://open/42", Host.run(plugin, "getEntryURL", new JSONArray()).getStrMessage());
		Host.run(plugin, "deleteEntryURL", new JSONArray());
		// After deletion, the entry URL reads back as null.
		assertNull(Host.run(plugin, "getEntryURL", new JSONArray()).getStrMessage());
	}
}
