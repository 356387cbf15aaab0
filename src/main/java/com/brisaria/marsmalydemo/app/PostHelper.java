/*
 * Posts a stored request's XML body to its target URL and writes the outcome into that request's
 * AppsJobs row. post blocks, so callers either run it on their own background thread or use
 * postAsync. send is shared with ServerUtilities for its form post.
 */
package com.brisaria.marsmalydemo.app;

import com.brisaria.marsmalydemo.db.Database;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Posts a saved request's data to its targetUrl and records the outcome in its AppsJobs row. */
public class PostHelper {

	private static final Logger logger = LoggerFactory.getLogger(PostHelper.class);

	/**
	 * Runs post on a new unnamed thread and returns at once; the outcome shows only in the
	 * AppsJobs row.
	 */
	public void postAsync(final DataInventoryXML.DataInventoryModel model) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(model);
			}
		}).start();
	}

	void post(DataInventoryXML.DataInventoryModel model) {
		// Starts as Failed, so any path that does not reach a 2xx response is recorded as failed.
		String status = "Failed";
		String reason = "N/A";
		try {
			int code = send(model.targetUrl, "application/xml; charset=UTF-8", model.data);
			// Integer division keeps the first digit: 201 / 100 is 2, so any 2xx counts as
			// success, while 304 gives 3 and is recorded as "HTTP 304".
			if (code / 100 == 2) {
				status = "Success";
			} else {
				reason = "HTTP " + code;
			}
		} catch (IOException e) {
			// Network errors, timeouts included, leave status Failed with the exception text as
			// the reason.
			reason = e.toString();
		}
		try {
			JSONObject outcome = new JSONObject();
			outcome.put("status", status);
			// Both status and postStatus get the outcome, which moves the row out of the Pending
			// set that startBackgroundSync reads.
			outcome.put("postStatus", status);
			outcome.put("postReason", reason);
			Database.update("AppsJobs", outcome, "WHERE reqId = ?", model.reqId);
		} catch (JSONException e) {
			logger.error("Outcome of request " + model.reqId + " not recorded", e);
		}
	}

	/** Posts the body to the URL and answers the HTTP status. */
	static int send(String url, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Timeouts are in milliseconds, 15 s to connect and 30 s to read, so a stalled server
			// cannot block the thread forever.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			return connection.getResponseCode();
		} finally {
			// disconnect runs even when writing the body or reading the status throws.
			connection.disconnect();
		}
	}
}
