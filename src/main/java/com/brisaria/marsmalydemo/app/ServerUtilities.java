package com.brisaria.marsmalydemo.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends the push registration id, with who the device belongs to, to the app server. */
public final class ServerUtilities {

	private static final Logger logger = LoggerFactory.getLogger(ServerUtilities.class);

	public static void runAsync(final String regId) throws IOException {
		final URL url = new URL(AppConfig.serverUrl + "register");
		// PASS_ID is kept URL-encoded by the "user" action.
		final String body = "regId=" + encode(regId) + "&userId=" + encode(CommonUtilities.USER_ID)
				+ "&password=" + (CommonUtilities.PASS_ID == null ? "" : CommonUtilities.PASS_ID)
				+ "&token=" + encode(CommonUtilities.loginToken) + "&orgz=" + encode(CommonUtilities.orgz)
				+ "&number=" + encode(DownloadService.userNumber);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes(StandardCharsets.UTF_8));
					out.close();
					logger.info("Registration sent to the app server: HTTP " + connection.getResponseCode());
					connection.disconnect();
				} catch (IOException e) {
					logger.error("Registration could not reach the app server", e);
				}
			}
		}).start();
	}

	private static String encode(String value) throws IOException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
