/*
 * Holds process-wide settings as plain static fields, so a value written anywhere is what every
 * later caller reads until the process restarts with these initial values.
 */
package com.brisaria.marsmalydemo.app;

/** The app's settings, read by the plugin and its helpers; ClientConfig changes some of them. */
public class AppConfig {

	public static String senderId = "marsmaly-push";
	public static String packageName = "com.brisaria.marsmalydemo";
	/**
	 * Null until a client configuration sets it; ClientConfig.defaults reports null as JSON null.
	 */
	public static String dirName = null;
	public static boolean gpsCheckDisabled = false;
	public static boolean latestUpdateRequired = true;
	/**
	 * While this is false, JavaDbExecutor.execute returns null without touching the database.
	 */
	public static boolean sqliteEnabled = false;
	/** Base URL of the app server that registrations and downloads use. */
	public static String serverUrl = "http://localhost:8080/";
	/** AES key of getEncryptedData (16 bytes). */
	public static String encryptionKey = "MarsmalyDemoKey1";
}
