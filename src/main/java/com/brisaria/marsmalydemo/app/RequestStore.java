/*
 * Applies a page request to AppsJobs according to its methodName: it inserts the whole request as
 * a row, deletes the listed rows, or changes one column of one row. Any other methodName is
 * ignored.
 */
package com.brisaria.marsmalydemo.app;

import com.brisaria.marsmalydemo.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the page's requests in table AppsJobs, by the request's methodName. */
public class RequestStore {

	public static void save(JSONObject request) throws JSONException {
		String methodName = request.getString("methodName");
		if ("serializeData".equals(methodName)) {
			// The request's keys become column names, so a key that is not an AppsJobs column
			// makes insert return -1 without throwing.
			Database.insert("AppsJobs", new JSONArray().put(request));
		} else if ("deleteSelectedNodes".equals(methodName)) {
			// reqIdList is itself JSON text, parsed here, and each id is deleted by its own
			// statement.
			JSONArray reqIds = new JSONArray(request.getString("reqIdList"));
			for (int i = 0; i < reqIds.length(); i++) {
				Database.delete("AppsJobs", "WHERE reqId = ?", reqIds.getString(i));
			}
		} else if ("changeAttributeValue".equals(methodName)) {
			JSONObject values = new JSONObject();
			values.put(request.getString("attributeName"), request.get("attributeValue"));
			// attributeName is placed into the SQL as a column name, so it must name an AppsJobs
			// column.
			Database.update("AppsJobs", values, "WHERE reqId = ?", request.getString("reqID"));
		}
	}
}
