/*
 * Stand-in for Google's push service (not to be had here), holding only the call that GcmClient
 * makes: register hands out a new registration id for this device and sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Makes the id locally from ANDROID_ID, the sender id and a random UUID, unlike the real
	 * service, which asks Google's servers.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((device + "/" + senderIds[0]).getBytes()).toString().replace("-", "")
				+ ":" + UUID.randomUUID().toString().replace("-", "");
	}
}
