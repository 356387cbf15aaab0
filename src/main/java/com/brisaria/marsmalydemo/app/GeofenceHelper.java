/*
 * Tracks entered fences in SharedPreferences, so an entry is reported once until the matching exit
 * clears it.
 */
package com.brisaria.marsmalydemo.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps which geofences have been entered. A fence is the page's "@@"-separated string whose
 * third part is the outlet's name.
 */
public class GeofenceHelper {

	/**
	 * Read when the helper is constructed, so ApplicateProject must already have set the context.
	 */
	private final SharedPreferences enteredFences = ApplicateProject.getAppContext()
			.getSharedPreferences("GeofenceData", Context.MODE_PRIVATE);

	/** Records an entry: answers the fence when it is new, "EMPTY" when it was entered already. */
	public String getEnterStatus(String fence) {
		if (enteredFences.contains(fence)) {
			return "EMPTY";
		}
		enteredFences.edit().putString(fence, "ENTERED").commit();
		return fence;
	}

	/** Clears the fence and answers the message of leaving it. */
	public String getExitMessage(String fence) {
		enteredFences.edit().remove(fence).commit();
		String[] outletInfo = fence.split("@@");
		// For "a@@b@@Shop" the message is "Shop EXITED"; a fence with fewer than three parts is
		// used whole.
		return (outletInfo.length > 2 ? outletInfo[2] : fence) + " EXITED";
	}
}
