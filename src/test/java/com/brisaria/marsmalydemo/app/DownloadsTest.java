/*
 * Checks blob downloads, background image filling, form sync and notification saving against a
 * local app server. Host.startAppServer serves files from a temporary data folder, and
 * AppConfig.serverUrl points at it. In setUp, blobs k1 and k2 are written to that folder and the
 * server is started. SQLite is switched off in AppConfig before the activity is built, then
 * enabled through the configuration action, so JAVADB works in every test. The server processes
 * are collected in servers and destroyed after each test. Downloads run in the background, so the
 * tests poll with Host.await before checking files or rows.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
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
public class DownloadsTest {

	/**
	 * The two blobs differ in content and length, so a replaced file can be told apart from the
	 * original.
	 */
	private static final byte[] K1 = {1, 2, 3}, K2 = {9, 8, 7, 6};
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<Process> servers = new ArrayList<>();
	private CordovaPlugin plugin;
	private File data;
	private String dir;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		// Ends with "/" because download returns dir followed by the file name.
		dir = tmp.newFolder().getPath() + "/";
		Files.write(new File(data, "k1").toPath(), K1);
		Files.write(new File(data, "k2").toPath(), K2);
		AppConfig.serverUrl = Host.startAppServer(data, servers);
		AppConfig.sqliteEnabled = false;
		plugin = Host.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "GCMPlugin");
		run("CHANGE_JAVA_CONFIGURATION", new JSONObject("{key:'enableSqliteConnection'}"));
	}

	@After
	public void tearDown() {
		servers.forEach(Process::destroy);
	}

	private String run(String action, Object... args) throws Exception {
		return Host.run(plugin, action, new JSONArray(args)).getStrMessage();
	}

	private String db(String request) throws Exception {
		return run("JAVADB", request);
	}

	@Test
	public void downloadFetchesBlobAndReplacesCorruptedOne() throws Exception {
		File a = new File(dir, "a.jpg");
		assertEquals(dir + "a.jpg", run("download", "a.jpg", "k1", dir));
		// download answers with the target path at once. The file is only complete once the queue
		// size reaches "0".
		Host.await(() -> "0".equals(run("queuesize")));
		assertArrayEquals(K1, Files.readAllBytes(a.toPath()));
		assertEquals("true", run("check", "a.jpg"));
		// Fetches blob k2 over a.jpg; the wait ends when the file holds K2.
		assertEquals("SUCCESS", run("removeCorruptedImage", "k2", "a.jpg", a.getPath(), "x"));
		Host.await(() -> Arrays.equals(K2, Files.readAllBytes(a.toPath())));
		// No k9 file exists in the data folder, so nothing is written and check answers "false".
		run("download", "z.jpg", "k9", dir);
		Host.await(() -> "0".equals(run("queuesize")));
		assertFalse(new File(dir, "z.jpg").exists());
		assertEquals("false", run("check", "z.jpg"));
	}

	@Test
	public void backgroundDownloadFillsFilePaths() throws Exception {
		db("{operation:'execute',query:'CREATE TABLE pics (fileName1 TEXT, blobKey1 TEXT, filePath1 TEXT)'}");
		db("{operation:'execute',query:\"INSERT INTO pics VALUES ('c.jpg','k9',''),('d.jpg','k9',''),"
				+ "('b1.jpg','k1',''),('b2.jpg','k2','')\"}");
		Files.write(new File(dir, "d.jpg").toPath(), K2);
		assertEquals("SUCCESS", run("DOWNLOAD_IMAGE_IN_BACKGROUND",
				new JSONObject("{dirName:'file://" + dir + "',downloadImgConfig:{pics:['1']}}")));
		Host.await(() -> db("{operation:'count',tableName:'pics',condition:\"WHERE filePath1 IN ('" + dir + "b1.jpg','"
				+ dir + "b2.jpg','" + dir + "d.jpg')\"}").equals("3"));
		assertArrayEquals(K1, Files.readAllBytes(new File(dir, "b1.jpg").toPath()));
		assertArrayEquals(K2, Files.readAllBytes(new File(dir, "b2.jpg").toPath()));
		// Only c.jpg stays empty, since its k9 blob is missing and no local copy exists.
		assertEquals("1", db("{operation:'count',tableName:'pics',condition:\"WHERE filePath1 = ''\"}"));
		assertFalse(new File(dir, "c.jpg").exists());
	}

	@Test
	public void backgroundDownloadKeepsToFilter() throws Exception {
		db("{operation:'execute',query:'CREATE TABLE two (grp TEXT, fileName1 TEXT, blobKey1 TEXT, filePath1 TEXT, "
				+ "fileName2 TEXT, blobKey2 TEXT, filePath2 TEXT)'}");
		db("{operation:'execute',query:\"INSERT INTO two VALUES ('b','b1.jpg','k1','','','','x'),('a','a1.jpg','k1','x','a2.jpg','k2','')\"}");
		Files.write(new File(dir, "b1.jpg").toPath(), K1);
		Files.write(new File(dir, "a2.jpg").toPath(), K2);
		// filterCond limits the work to group 'a', whose second file already exists locally.
		run("DOWNLOAD_IMAGE_IN_BACKGROUND", new JSONObject("{dirName:'" + dir + "',downloadImgConfig:{two:['1','2']},filterCond:\" AND grp = 'a'\"}"));
		Host.await(() -> db("{operation:'count',tableName:'two',condition:\"WHERE filePath2 = ''\"}").equals("0"));
		// Row 'b' keeps an empty filePath1 even though b1.jpg exists, because the filter excluded
		// it.
		assertEquals("1", db("{operation:'count',tableName:'two',condition:\"WHERE filePath1 = ''\"}"));
	}

	@Test
	public void syncPostsOnlyFormsMarkedSend() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, saving queues the forms instead of posting them.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (String id : new String[] {"502", "501"}) {
			// The xml and url come first and the node id at index 11; the empty strings fill the
			// positions between.
			run("saveInventoryXML", "<f>" + id + "</f>", AppConfig.serverUrl + "forms", "", "", "", "", "", "", "", "", id);
		}
		// Only form 501 is marked Send; its id is passed in a nested array.
		plugin.execute("saveOrsend", new JSONArray().put(new JSONArray().put("501")), new Host.Recorder(plugin.webView));
		assertEquals("SUCCESS", run("START_BACKGROUND_DATASYNC_ON_LOGIN"));
		Host.await(() -> db("{operation:'count',tableName:'AppsJobs',condition:\"WHERE status = 'Success'\"}").equals("1"));
		File[] got = new File(data, "received").listFiles();
		assertEquals(1, got.length);
		// Exactly one body reached the server, and it is form 501's.
		assertEquals("<f>501</f>", new String(Files.readAllBytes(got[0].toPath())));
	}

	@Test
	public void notificationXmlIsSavedForCurrentUser() throws Exception {
		DownloadService.currentUserId = "u7";
		plugin.execute("notificationXml", new JSONArray().put("<x/>"), new Host.Recorder(plugin.webView));
		// The file goes under external storage, in a folder named after
		// DownloadService.currentUserId.
		File saved = new File(Environment.getExternalStorageDirectory(), "u7/notification.xml");
		assertEquals("<x/>", new String(Files.readAllBytes(saved.toPath())));
	}
}
