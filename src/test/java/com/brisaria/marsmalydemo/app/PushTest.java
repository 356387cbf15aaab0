package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final List<Process> processes = new ArrayList<>();
	/**
	 * Arguments in order: user id, password, token, org and number. The expected form shows "p w"
	 * sent as "p+w" and "+91 98-765" reduced to the digits "9198765".
	 */
	private final JSONArray user = new JSONArray().put("u7").put("p w").put("tok").put("org1").put("+91 98-765");

	@After
	public void tearDown() {
		processes.forEach(Process::destroy);
	}

	private CordovaPlugin plugin() throws Exception {
		AppConfig.senderId = "marsmaly-push";
		// The GoogleCloudMessaging stub builds the first half of the registration id from this
		// value and the sender id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d9");
		return Host.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "GCMPlugin");
	}

	@Test
	public void registersOnceWithUserDetails() throws Exception {
		AppConfig.serverUrl = Host.startAppServer(dir.getRoot(), processes);
		CordovaPlugin plugin = plugin();
		// The result of "user" goes to a recorder that is never read. Only the first
		// getRegisterationId call below is followed by waiting for the server.
		plugin.execute("user", user, new Host.Recorder(plugin.webView));
		Host.run(plugin, "getRegisterationId", new JSONArray());
		File registrations = new File(dir.getRoot(), "registrations.txt");
		// The file is polled rather than read at once, because the POST may reach the server after
		// run has returned.
		Host.await(() -> registrations.exists() && !Files.readAllLines(registrations.toPath()).isEmpty());
		List<String> lines = Files.readAllLines(registrations.toPath());
		// "\w+:\w+" is the shape of id the stub register hands out: two hex runs joined by a
		// colon.
		String id = Host.run(plugin, "getRegisterationId", new JSONArray()).getStrMessage();
		assertTrue(id, id.matches("\\w+:\\w+"));
		// This counts the lines read before the second getRegisterationId call.
		assertEquals(1, lines.size());
		assertEquals("regId=" + URLEncoder.encode(id, "UTF-8") + "&userId=u7&password=p+w&token=tok&orgz=org1&number=9198765",
				lines.get(0));
		assertEquals("{\"regId\":\"" + id + "\"}", Host.run(plugin, "getdeviceID", new JSONArray()).getStrMessage());
	}

	@Test
	public void userFailsWithoutNetwork() throws Exception {
		CordovaPlugin plugin = plugin();
		// With no active network info, "user" must answer with an ERROR result instead of
		// registering.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		PluginResult result = Host.run(plugin, "user", user);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("Registration Failed due to Network Connection Unavailability", result.getStrMessage());
	}
}
