/*
 * Builds a form-encoded registration body from the push id and the user fields in CommonUtilities
 * and DownloadService, then posts it to serverUrl plus "register" on a new thread and logs the
 * status. The values are captured when runAsync is called, not when the thread runs.
 */
package com.brisaria.marsmalydemo.app;

import java.io.IOException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends the push registration id, with who the device belongs to, to the app server. */
public final class ServerUtilities {

	private static final Logger logger = LoggerFactory.getLogger(ServerUtilities.class);

	public static void runAsync(final String regId) throws IOException {
		// "register" is appended directly, so serverUrl must end with a slash, as its default
		// does.
		final String url = AppConfig.serverUrl + "register";
		// PASS_ID is kept URL-encoded by the "user" action.
		final String body = "regId=" + encode(regId) + "&userId=" + encode(CommonUtilities.USER_ID)
				+ "&password=" + (CommonUtilities.PASS_ID == null ? "" : CommonUtilities.PASS_ID)
				+ "&token=" + encode(CommonUtilities.loginToken) + "&orgz=" + encode(CommonUtilities.orgz)
				+ "&number=" + encode(DownloadService.userNumber);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("Registration sent to the app server: HTTP "
							+ PostHelper.send(url, "application/x-www-form-urlencoded", body));
				} catch (IOException e) {
					logger.error("Registration could not reach the app server", e);
				}
			}
		}).start();
	}

	private static String encode(String value) throws IOException {
		// Null becomes an empty value, so a missing field still appears in the body; for example,
		// a null orgz gives "&orgz=".
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
