/*
 * Captures the application context at startup so static code such as Database and GeofenceHelper
 * can reach it without a Context argument, and lists the permissions the manifest requests.
 */
package com.brisaria.marsmalydemo.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

public class ApplicateProject extends Application {

	/**
	 * Null until onCreate runs, so Database and GeofenceHelper must not be used before the
	 * Application is created.
	 */
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/** The permissions that the manifest asks for. */
	public static List<PermissionInfo> getDeclaredPermissions(Context context)
			throws PackageManager.NameNotFoundException {
		String[] requested = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		List<PermissionInfo> permissions = new ArrayList<PermissionInfo>();
		// requestedPermissions is null when the manifest asks for none, which gives an empty list.
		if (requested != null) {
			for (String name : requested) {
				PermissionInfo permission = new PermissionInfo();
				// Only the name is filled in, because requestedPermissions gives names alone; the
				// other PermissionInfo fields keep their defaults.
				permission.name = name;
				permissions.add(permission);
			}
		}
		return permissions;
	}
}
