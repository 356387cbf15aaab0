/*
 * Sends a JSON request from the page to the one Database call its operation names and returns that
 * call's result. Conditions are passed with no bound arguments, so they must contain no "?"
 * placeholders.
 */
package com.brisaria.marsmalydemo.app;

import com.brisaria.marsmalydemo.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's gateway to the app's database: {"operation", "tableName", "data", "condition",
 * "query"}. It touches nothing until CHANGE_JAVA_CONFIGURATION has enabled it.
 */
public class JavaDbExecutor {

	public static Object execute(Object arg) throws JSONException {
		if (!AppConfig.sqliteEnabled) {
			return null;
		}
		// Accepts a JSONObject or anything whose toString is JSON text.
		JSONObject request = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject(arg.toString());
		String operation = request.getString("operation");
		String tableName = request.optString("tableName");
		// A missing condition becomes empty, so select, update, delete and count then act on the
		// whole table.
		String condition = request.optString("condition", "");
		if ("insert".equals(operation)) {
			Object data = request.get("data");
			// A single object is wrapped in an array so one row and many rows take the same path;
			// data {"a":1} inserts one row, and the result is the last row id or -1.
			JSONArray rows = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
			return Database.insert(tableName, rows);
		} else if ("select".equals(operation)) {
			return Database.readRecords(tableName, condition);
		} else if ("update".equals(operation)) {
			return Database.update(tableName, request.getJSONObject("data"), condition);
		} else if ("delete".equals(operation)) {
			return Database.delete(tableName, condition);
		} else if ("count".equals(operation)) {
			return Database.getCount(tableName, condition);
		} else if ("execute".equals(operation)) {
			return Database.executeRawQuery(request.getString("query"));
		}
		// Reached only for an operation none of the branches above matches.
		throw new JSONException("Unknown operation: " + operation);
	}
}
