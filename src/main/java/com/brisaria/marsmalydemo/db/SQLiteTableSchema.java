/*
 * Describes each table as a JSON object that Database.onCreate uses: the CREATE TABLE statement,
 * whether and how to index it, a dummy row with every column set, and a WHERE clause that matches
 * only that dummy row. Every listed column is TEXT; only AppsJobs gets a typed first column and an
 * index.
 */
package com.brisaria.marsmalydemo.db;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's tables in their current schema, with a dummy row that tells an older schema. */
public class SQLiteTableSchema {

	/** AppsJobs holds a column for every key that saveInventoryXML stores; reqId is numeric. */
	private static final String[] APPS_JOBS_COLUMNS = {"details", "targetUrl", "imageURIAttribute",
			"userName", "date", "categoryName", "postParametrName", "isEditalbeNode", "currDate",
			"uploadChoice", "nodeID", "logCategory", "pKey", "fKey", "interServerEnable",
			"interServerURL", "clientLob", "online", "methodName", "postReqID", "data", "postStatus",
			"status", "postReason", "postBlobUpload", "postBlobUploadURL", "blopUpload", "referenceId",
			"engageStatus", "engagedAt"};
	private static final String[] LATEST_UPDATE_COLUMNS = {"updateType", "updateData", "updatedAt"};
	private static final String[] APPLICATION_DATA_COLUMNS = {"dataKey", "dataValue"};

	public JSONObject tableSchema() throws JSONException {
		JSONObject schema = new JSONObject();
		// AppsJobs starts with reqId INTEGER, is indexed as AppsJobs_reqId on reqId, and its dummy
		// row has reqId -1.
		schema.put("AppsJobs", table("AppsJobs", "reqId INTEGER", APPS_JOBS_COLUMNS, "reqId",
				"-1", "AppsJobs_reqId", "reqId"));
		// No extra first column and an empty index name, so no index is made; the dummy key
		// updateType holds DUMMY.
		schema.put("latestUpdate", table("latestUpdate", null, LATEST_UPDATE_COLUMNS, "updateType",
				"'DUMMY'", "", ""));
		schema.put("application_data", table("application_data", null, APPLICATION_DATA_COLUMNS,
				"dataKey", "'DUMMY'", "", ""));
		return schema;
	}

	private JSONObject table(String tableName, String firstColumn, String[] textColumns,
			String dummyKey, String dummyValue, String indexName, String indexCols) throws JSONException {
		StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (");
		JSONObject dummyData = new JSONObject();
		// firstColumn carries its own type, and null leaves it out.
		if (firstColumn != null) {
			query.append(firstColumn).append(", ");
		}
		for (String column : textColumns) {
			query.append(column).append(" TEXT, ");
			dummyData.put(column, "DUMMY");
		}
		// Removes the trailing ", " left by the loop before the closing parenthesis; for example,
		// columns a and b give "(a TEXT, b TEXT)".
		query.setLength(query.length() - 2);
		// Set last, so it overrides the DUMMY text for that key; the quotes are stripped, so
		// "'DUMMY'" stores DUMMY and "-1" stores -1.
		dummyData.put(dummyKey, dummyValue.replace("'", ""));
		JSONObject table = new JSONObject();
		table.put("tableName", tableName);
		table.put("query", query.append(")").toString());
		// An empty index name means no index, and onCreate reads indexReq to decide.
		table.put("indexReq", !indexName.isEmpty());
		table.put("indexName", indexName);
		table.put("indexCols", indexCols);
		table.put("dummyData", dummyData);
		// dummyValue keeps its quotes here so it forms an SQL literal: WHERE updateType = 'DUMMY'
		// or WHERE reqId = -1.
		table.put("deleteQuery", "WHERE " + dummyKey + " = " + dummyValue);
		return table;
	}
}
