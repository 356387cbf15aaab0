/*
 * Cordova host activity: it stores the URL it was opened with, if any, in EntryURLData before
 * loading the start page, and passes permission answers on to PermissionHelper.
 */
package com.brisaria.marsmalydemo.app;

import android.net.Uri;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri entryUrl = getIntent().getData();
		if (entryUrl != null) {
			// commit writes synchronously, so the URL is stored before loadUrl runs.
			getSharedPreferences("EntryURLData", MODE_PRIVATE).edit()
					.putString("ENTRY_URL", entryUrl.toString()).commit();
		}
		loadUrl(launchUrl);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
