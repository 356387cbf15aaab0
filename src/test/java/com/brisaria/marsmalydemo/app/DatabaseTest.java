/*
 * Drives the plugin's SQLite actions under Robolectric. Every call goes through Host.run with
 * lenient JSON arguments. The tests check four things: "JAVADB" does nothing until the
 * enableSqliteConnection configuration change; insert, update, delete, count and select return the
 * expected answers; latestUpdate is handed out only once; and readAppJobsTable widens an old
 * AppsJobs table while keeping its rows. start() sets the two AppConfig flags before building
 * MainActivity, so each test's plugin begins with SQLite off and a latest update required.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private CordovaPlugin plugin;

	@Before
	public void start() {
		AppConfig.sqliteEnabled = false;
		AppConfig.latestUpdateRequired = true;
		plugin = Host.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "GCMPlugin");
	}

	private String run(String action, String arg) throws Exception {
		// A null argument sends an empty array. Otherwise the string is parsed by org.json, which
		// accepts unquoted keys and single-quoted values, and becomes the only element. The answer
		// is the string message when there is one, else getMessage().
		PluginResult r = Host.run(plugin, action, arg == null ? new JSONArray() : new JSONArray().put(new JSONObject(arg)));
		return r.getStrMessage() != null ? r.getStrMessage() : r.getMessage();
	}

	private String db(String op, String table, String rest) throws Exception {
		// Builds the request by concatenation. rest must be empty or start with a comma, and op
		// and table must not contain single quotes. For example, db("count", "notes", "") sends
		// {operation:'count',tableName:'notes'}.
		return run("JAVADB", "{operation:'" + op + "',tableName:'" + table + "'" + rest + "}");
	}

	private String sql(String query) throws Exception {
		// The query sits inside double quotes, so it can use single-quoted SQL literals but no
		// double quotes.
		return db("execute", "", ",query:\"" + query + "\"");
	}

	private void enable() throws Exception {
		assertEquals("SUCCESS", run("CHANGE_JAVA_CONFIGURATION", "{key:'enableSqliteConnection'}"));
	}

	private static String reqIds(String rows) throws Exception {
		JSONArray a = new JSONArray(rows);
		String ids = "";
		// Joins each row's reqId with a trailing ";" in row order, so rows 10 then 2 give "10;2;".
		// Assertions on this string therefore check order as well as content.
		for (int i = 0; i < a.length(); i++) ids += a.getJSONObject(i).get("reqId") + ";";
		return ids;
	}

	@Test
	public void javadbWorksOnlyOnceEnabled() throws Exception {
		// Before enable(), JAVADB answers "". A configuration change with another key leaves it
		// off, so the first CREATE also answers "".
		assertEquals("", db("count", "AppsJobs", ""));
		run("CHANGE_JAVA_CONFIGURATION", "{key:'other'}");
		assertEquals("", sql("CREATE TABLE notes (id INTEGER, txt TEXT)"));
		enable();
		assertEquals("[]", sql("CREATE TABLE notes (id INTEGER, txt TEXT)"));
		assertEquals("2", db("insert", "notes", ",data:[{id:1,txt:'a'},{id:2,txt:'b'}]"));
		assertEquals("3", db("insert", "notes", ",data:{id:3,txt:'c'}"));
		// The batch with an unknown column answers "-1" and adds nothing. The next update of id >
		// 1 touches only ids 2 and 3 and answers "2". Had id 4 gone in, it would have answered
		// "3".
		assertEquals("-1", db("insert", "notes", ",data:[{id:4},{nope:1}]"));
		assertEquals("2", db("update", "notes", ",data:{txt:'x'},condition:'WHERE id > 1'"));
		assertEquals("1", db("delete", "notes", ",condition:'WHERE id = 1'"));
		assertEquals("2", db("count", "notes", ""));
		assertEquals("[{\"id\":3,\"txt\":\"x\"}]", db("select", "notes", ",condition:'WHERE id = 3'"));
		assertEquals("[{\"n\":2}]", sql("SELECT COUNT(*) AS n FROM notes WHERE txt = 'x'"));
		db("select", "notes", "");
		sql("ALTER TABLE notes ADD COLUMN more TEXT");
		// notes was already selected before the ALTER, yet its row must now show three keys: id,
		// txt and more.
		assertEquals(3, new JSONArray(db("select", "notes", "")).getJSONObject(0).length());
	}

	@Test
	public void latestUpdateComesOnceAndApplicationData() throws Exception {
		enable();
		db("insert", "latestUpdate", ",data:{updateType:'forms',updateData:'d',updatedAt:'1'}");
		db("insert", "application_data", ",data:{dataKey:'k',dataValue:'v'}");
		assertEquals("true", run("latestUpdateRequired", null));
		assertEquals("[{\"updateType\":\"forms\",\"updateData\":\"d\",\"updatedAt\":\"1\"}]", run("latestUpdate", null));
		// A second latestUpdate answers "[]", and afterwards latestUpdateRequired turns false.
		assertEquals("[]", run("latestUpdate", null));
		assertEquals("false", run("latestUpdateRequired", null));
		assertEquals("[{\"dataKey\":\"k\",\"dataValue\":\"v\"}]", run("getApplicationData", null));
	}

	@Test
	public void fetchAppsJobFiltersAndOrders() throws Exception {
		enable();
		// The apostrophe in O'Neil checks that the userName filter quotes its value.
		db("insert", "AppsJobs", ",data:[{reqId:2,status:'Pending'},{reqId:10,status:'Pending',userName:\"O'Neil\"},"
				+ "{reqId:5,status:'Failed'}]");
		assertEquals("10;2;", reqIds(run("fetchAppsJob", "{status:'Pending'}")));
		assertEquals("10;", reqIds(run("fetchAppsJob", "{status:'Pending',userName:\"O'Neil\"}")));
		// With no filter all rows come back by descending reqId: 10, 5, 2.
		assertEquals("10;5;2;", reqIds(run("fetchAppsJob", null)));
		assertEquals("5;", reqIds(run("fetchAppsJobwithCondition", "{condition:\"WHERE status = 'Failed'\"}")));
	}

	@Test
	public void readAppJobsTableMigrates() throws Exception {
		enable();
		sql("DROP TABLE AppsJobs");
		sql("CREATE TABLE AppsJobs (reqId INTEGER, status TEXT)");
		// Run on a two-column AppsJobs, readAppJobsTable answers "", widens the table to 31
		// columns and clears the latestUpdateRequired flag that start() set to true.
		assertEquals("", run("readAppJobsTable", null));
		assertEquals(31, new JSONArray(sql("PRAGMA table_info(AppsJobs)")).length());
		assertEquals("false", run("latestUpdateRequired", null));

		sql("DROP TABLE AppsJobs");
		sql("CREATE TABLE AppsJobs (reqId INTEGER, status TEXT)");
		db("insert", "AppsJobs", ",data:{reqId:7,status:'Pending'}");
		run("readAppJobsTable", null);
		JSONObject row = new JSONArray(db("select", "AppsJobs", "")).getJSONObject(0);
		assertEquals(31, row.length());
		// The migrated row keeps its reqId and status values.
		assertEquals("7 Pending", row.get("reqId") + " " + row.get("status"));

		db("insert", "latestUpdate", ",data:{updateType:'forms'}");
		run("readAppJobsTable", null);
		assertEquals("7;", reqIds(db("select", "AppsJobs", "")));
		// With a latestUpdate row present, a further run neither duplicates nor drops AppsJobs
		// rows. The columns the insert left out read back as null.
		assertEquals("[{\"updateType\":\"forms\",\"updateData\":null,\"updatedAt\":null}]", db("select", "latestUpdate", ""));
		assertEquals("SUCCESS", run("recreateAppTables", null));
	}
}
