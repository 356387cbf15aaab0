/*
 * Checks device details, encryption, geofence transitions and client configuration through the
 * plugin. run() parses each answer as a JSON value and prints it back, so plain strings arrive
 * without quotes. uuid() forces a fresh UUID by setting ANDROID_ID and clearing the "device_id"
 * preferences. It then checks that a second call returns the same value. dirName is a static
 * AppConfig field, so it is reset after each test.
 */
package com.brisaria.marsmalydemo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final CordovaPlugin plugin = Host.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "GCMPlugin");

	@After
	public void resetDirName() {
		AppConfig.dirName = null;
	}

	private String run(String action, Object... args) throws Exception {
		// JSONTokener.nextValue turns a JSON string into its text and an object back into compact
		// JSON.
		return new JSONTokener(Host.run(plugin, action, new JSONArray(args)).getMessage()).nextValue().toString();
	}

	private String uuid(String androidId) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
		// Clearing the preferences makes the next call derive the UUID again instead of reusing a
		// stored one.
		RuntimeEnvironment.getApplication().getSharedPreferences("device_id", 0).edit().clear().commit();
		String first = new JSONObject(run("getdeviceDetails")).getString("UUID");
		assertEquals(first, new JSONObject(run("getdeviceDetails")).getString("UUID"));
		return first;
	}

	@Test
	public void deviceDetailsKeepOneUuid() throws Exception {
		JSONObject details = new JSONObject(run("getdeviceDetails"));
		for (String key : "model deviceMan myVersion sdkVersion appVersion gpsStatus ramMemory gbTotal gbAvailable gbTotalExt gbAvailableExt IMEI UUID".split(" ")) {
			assertTrue(key, details.has(key));
		}
		String derived = uuid("a1b2");
		assertEquals(derived, uuid("a1b2"));
		assertNotEquals(derived, uuid("c3d4"));
		// Without ANDROID_ID, each fresh derivation gives a different UUID.
		assertNotEquals(uuid(null), uuid(null));
	}

	@Test
	public void encryptsWithTheAppKey() throws Exception {
		String encrypted = run("getEncryptedData", "secret 1");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Decrypts with AES/ECB/PKCS5 using the UTF-8 bytes of AppConfig.encryptionKey. The answer
		// must be Base64 of that ciphertext.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppConfig.encryptionKey.getBytes(StandardCharsets.UTF_8), "AES"));
		assertEquals("secret 1", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
	}

	@Test
	public void geofenceEnterTwiceExitEnter() throws Exception {
		// The fence string is split on "@@", and the third part, "Outlet One", appears in the
		// messages.
		String fence = "o1@@x@@Outlet One";
		assertEquals("Outlet One ENTERED", run("geofenceTransitionHandler", fence, "ENTER"));
		// A second ENTER without an EXIT reports that the outlet was already entered. After an
		// EXIT, ENTER succeeds again.
		assertEquals("You've already entered Outlet One", run("geofenceTransitionHandler", fence, "ENTER"));
		assertTrue(run("geofenceTransitionHandler", fence, "EXIT").contains("Outlet One"));
		assertEquals("Outlet One ENTERED", run("geofenceTransitionHandler", fence, "ENTER"));
	}

	@Test
	public void clientConfigurationAppliedAndAnswered() throws Exception {
		AppConfig.dirName = null;
		// Passing an object applies dirName and answers with the applied configuration, including
		// the package name.
		JSONObject applied = new JSONObject(run("clientFilesConfiguration", "{\"dirName\":\"Marsmaly\"}"));
		assertEquals("Marsmaly", applied.getString("dirName"));
		assertEquals("com.brisaria.marsmalydemo", applied.getString("PACKAGE_NAME"));
		assertTrue(run("getFilePath").endsWith("/Android/data/com.brisaria.marsmalydemo/Marsmaly/"));
		// A JSON null argument returns the configuration now in force, with serverUrl added.
		JSONObject inForce = new JSONObject(run("clientFilesConfiguration", JSONObject.NULL));
		assertEquals("Marsmaly", inForce.getString("dirName"));
		assertEquals(AppConfig.serverUrl, inForce.getString("serverUrl"));
		assertEquals("com.brisaria.marsmalydemo", inForce.getString("PACKAGE_NAME"));
	}
}
