/*
 * A single shared instance links a Cordova callback to an Android permission request.
 * requestPermissions stores the callback and request code, and the answer that MainActivity passes
 * on resolves that callback with GRANTED or DENIED. Only one request is tracked at a time, so a
 * new request replaces the earlier callback, which then gets no answer. openPermissionsDialog is
 * separate and sends nothing back to the page.
 */
package com.brisaria.marsmalydemo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.brisaria.marsmalydemo.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/** Asks the user for permissions and answers the page once the user has chosen. */
public class PermissionHelper {

	private static final PermissionHelper instance = new PermissionHelper();

	private CallbackContext pendingCallback;
	private int pendingRequestCode;

	public static PermissionHelper getInstance() {
		return instance;
	}

	public void requestPermissions(CallbackContext callbackContext, String[] permissions,
			int requestCode, Activity activity) {
		pendingCallback = callbackContext;
		pendingRequestCode = requestCode;
		// Activity.requestPermissions exists from API 23 on, and the answer arrives later through
		// MainActivity.onRequestPermissionsResult.
		activity.requestPermissions(permissions, requestCode);
	}

	/** MainActivity hands the user's answer on here. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers with another code, or after the callback has been used, are ignored, so each
		// callback gets at most one result.
		if (pendingCallback == null || requestCode != pendingRequestCode) {
			return;
		}
		// An empty result array, which Android gives when the request is interrupted, counts as
		// denied; otherwise one refusal among several permissions makes the whole answer DENIED.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK,
				granted ? "GRANTED" : "DENIED"));
		// Cleared after answering, so a repeated result for the same code is ignored.
		pendingCallback = null;
	}

	/** Tells the user that the app needs permissions; the button opens the app's settings. */
	public void openPermissionsDialog(CordovaInterface cordova) {
		final Activity activity = cordova.getActivity();
		// The dialog must be built on the UI thread, which a plugin call may not be running on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.permissions_title)
						.setMessage(R.string.permissions_message)
						.setPositiveButton(R.string.permissions_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.fromParts("package", activity.getPackageName(), null));
								// The settings screen opens in its own task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							}
						})
						.show();
			}
		});
	}
}
