/*
 * Turns a stored AppsJobs row into the fixed triple that PostHelper.post uses: the reqId for
 * recording the outcome, the URL to post to, and the body.
 */
package com.brisaria.marsmalydemo.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds what the post of a stored request needs. */
public class DataInventoryXML {

	public static class DataInventoryModel {
		final String reqId;
		final String targetUrl;
		final String data;

		DataInventoryModel(String reqId, String targetUrl, String data) {
			this.reqId = reqId;
			this.targetUrl = targetUrl;
			this.data = data;
		}
	}

	/**
	 * Each getString throws when its key is missing, so a row without all three keys is never
	 * posted.
	 */
	public DataInventoryModel getDIM(JSONObject request) throws JSONException {
		return new DataInventoryModel(request.getString("reqId"), request.getString("targetUrl"),
				request.getString("data"));
	}
}
