/*
 * Saves forms through saveInventoryXML and checks their AppsJobs rows as they are posted to a
 * local server. The rows are read through fetchAppsJob. The tests check three outcomes: a
 * successful post delivers the exact body, a failed post records its reason, and with no network
 * the forms stay Pending and can be marked or deleted. Posting happens in the background, so
 * posted() polls until a row leaves Pending. The server started in setUp writes what it receives
 * under the temporary folder's "received" directory, and its processes are destroyed after each
 * test.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final List<Process> processes = new ArrayList<>();
	private String server;
	private CordovaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		server = Host.startAppServer(dir.getRoot(), processes);
		plugin = Host.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "GCMPlugin");
	}

	@After
	public void tearDown() {
		processes.forEach(Process::destroy);
	}

	private void save(String nodeId, String url) throws Exception {
		JSONArray args = new JSONArray().put("<form><qty>3</qty></form>").put(url);
		// org.json pads indices 2 to 9 with JSONObject.NULL, so the node id lands at index 10,
		// where the action reads it.
		args.put(10, nodeId);
		assertEquals(PluginResult.Status.OK.ordinal(), Host.run(plugin, "saveInventoryXML", args).getStatus());
	}

	private JSONObject row(String reqId) throws Exception {
		// Returns the first AppsJobs row whose reqId matches.
		return new JSONArray(Host.run(plugin, "fetchAppsJob", new JSONArray().put(new JSONObject().put("reqId", reqId)))
				.getMessage()).getJSONObject(0);
	}

	private JSONObject posted(String reqId) throws Exception {
		// Waits until the background post changes the status, then reads the row again.
		Host.await(() -> !row(reqId).getString("status").equals("Pending"));
		return row(reqId);
	}

	@Test
	public void savesFormAndPostsIt() throws Exception {
		save("101", server + "forms");
		assertEquals("Success", posted("101").getString("status"));
		File[] received = new File(dir.getRoot(), "received").listFiles();
		assertEquals(1, received.length);
		assertEquals("<form><qty>3</qty></form>", new String(Files.readAllBytes(received[0].toPath()), "UTF-8"));
	}

	@Test
	public void failedPostsKeepReason() throws Exception {
		int port;
		// The socket is closed on leaving the block, so nothing listens on the port and the post
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		save("101", "http://127.0.0.1:" + port + "/forms");
		// The test server answers this path with 404, which is recorded as "HTTP 404".
		save("102", server + "blob");
		JSONObject refused = posted("101");
		assertEquals("Failed", refused.getString("status"));
		// The postReason is passed as the assertion message, so a failure shows the actual text.
		assertTrue(refused.getString("postReason"), refused.getString("postReason").contains("ConnectException"));
		assertEquals("HTTP 404", posted("102").getString("postReason"));
		assertEquals("Failed", row("102").getString("postStatus"));
	}

	@Test
	public void managesSavedFormsOffline() throws Exception {
		// Offline, so both forms stay Pending and nothing reaches the server.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		save("101", server + "forms");
		save("102", server + "forms");
		// Here the ids arrive as one JSON string, not a nested array.
		assertEquals("OK", Host.run(plugin, "saveOrsend", new JSONArray().put("[\"101\",\"102\"]")).getStrMessage());
		JSONArray rows = new JSONArray(Host.run(plugin, "fetchAppsJob", new JSONArray()).getMessage());
		assertEquals(2, rows.length());
		// The newest reqId comes first.
		assertEquals(102, rows.getJSONObject(0).getInt("reqId"));
		for (int i = 0; i < 2; i++) {
			assertEquals("Send", rows.getJSONObject(i).getString("uploadChoice"));
			assertEquals("Pending", rows.getJSONObject(i).getString("status"));
		}
		// The second element lists the ids to delete; only 101 goes.
		Host.run(plugin, "deleteLogs", new JSONArray("[0,[\"101\"]]"));
		rows = new JSONArray(Host.run(plugin, "fetchAppsJob", new JSONArray()).getMessage());
		assertEquals(1, rows.length());
		assertEquals(102, rows.getJSONObject(0).getInt("reqId"));
		assertEquals(0, new File(dir.getRoot(), "received").list().length);
	}
}
