/*
 * Static fields that ServerUtilities reads when it builds the registration body; nothing here sets
 * them.
 */
package com.brisaria.marsmalydemo.app;

/** Who the device belongs to, as the page's "user" action sets it. */
public final class CommonUtilities {

	public static String USER_ID;
	public static String PASS_ID;
	public static String loginToken;
	public static String orgz;
}
