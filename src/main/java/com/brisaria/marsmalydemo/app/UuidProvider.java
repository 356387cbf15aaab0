/*
 * Returns a stable device UUID: the first call derives it and stores it in SharedPreferences, and
 * later calls return the stored value even if ANDROID_ID changes.
 */
package com.brisaria.marsmalydemo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** This device's UUID: derived from ANDROID_ID, or made at random once, and kept. */
public class UuidProvider {

	private static final String PREFS_FILE = "device_id";
	private static final String PREF_DEVICE_ID = "device_id";

	private final Context context;

	public UuidProvider(Context context) {
		this.context = context;
	}

	public UUID getDeviceUuid() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String kept = prefs.getString(PREF_DEVICE_ID, null);
		if (kept != null) {
			return UUID.fromString(kept);
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// nameUUIDFromBytes makes a version 3 UUID, so the same ANDROID_ID always maps to the same
		// UUID; a random one is used only when ANDROID_ID is missing or empty.
		UUID uuid = androidId != null && !androidId.isEmpty()
				? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
				: UUID.randomUUID();
		// Storing the random case is what keeps it fixed across calls.
		prefs.edit().putString(PREF_DEVICE_ID, uuid.toString()).commit();
		return uuid;
	}
}
