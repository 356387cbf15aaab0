/*
 * Gets a push registration id for one sender and caches it in private SharedPreferences keyed by
 * sender id, so each sender registers once per install. The callback runs on the caller's thread
 * for a cached id and on a background thread for a new one.
 */
package com.brisaria.marsmalydemo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers this device with the push service once per sender id and keeps the id. */
public class GcmClient {

	public interface RegistrationCallback {
		void onRegistered(String regId, boolean isNewRegistration);
	}

	private static final String PREFS_FILE = "GcmRegistration";
	private static final Logger logger = LoggerFactory.getLogger(GcmClient.class);

	private final Context context;
	private final String senderId;

	public GcmClient(Context context, String senderId) {
		// Keeping the application context, not the one passed in, avoids holding an Activity
		// alive.
		this.context = context.getApplicationContext();
		this.senderId = senderId;
	}

	/** Answers at once with a kept id, else registers off the main thread and answers then. */
	public void register(final RegistrationCallback callback) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// An empty string means no id is stored for this sender.
		String regId = prefs.getString(senderId, "");
		if (!regId.isEmpty()) {
			callback.onRegistered(regId, false);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String newId = GoogleCloudMessaging.getInstance(context).register(senderId);
					// Saved before the callback, so a later call finds the id even if the callback
					// throws.
					prefs.edit().putString(senderId, newId).commit();
					callback.onRegistered(newId, true);
				} catch (IOException e) {
					// On failure nothing is stored and the callback is never called.
					logger.error("Push registration failed", e);
				}
			}
		}).start();
	}
}
