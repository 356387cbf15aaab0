/*
 * Bridges string-named actions from the Cordova web layer to native Android work: queueing posts
 * and file downloads, reading and deleting files on external storage, reporting location, network,
 * memory and permission state, and reading or rebuilding SQLite tables through Database. execute
 * is the only entry point. It tests the action against a long if/else chain and answers through
 * the given CallbackContext, often with OK status even when the text reports a failure. State that
 * outlives one call sits in static fields of AppConfig, CommonUtilities and DownloadService, plus
 * this plugin's registrationId, signalListener and appDetailsPrefs. The "user" action writes the
 * login fields that DownloadService and CommonUtilities hold for later calls.
 */
package com.brisaria.marsmalydemo.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfoGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.brisaria.marsmalydemo.db.Database;
import com.brisaria.marsmalydemo.db.SQLiteTableSchema;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMPlugin extends CordovaPlugin {

	Status statusOk = Status.OK;
	Status statusError = Status.ERROR;
	/**
	 * Static, so it is shared by every instance; getPermissionsJson declares a local of the same
	 * name and never touches this one.
	 */
	static JSONArray messages = new JSONArray();

	/**
	 * Replaced with a new client on every getRegisterationId call; only the most recent one is
	 * kept.
	 */
	private GcmClient gcmClient;
	String senderId = AppConfig.senderId;

	/**
	 * Starts empty and is overwritten only inside the registration callback, so a read before any
	 * callback has run sees an empty string.
	 */
	String registrationId = "";
	/**
	 * Kept so networkStrength can unregister the previous listener before registering a new one.
	 */
	private PhoneStateListener signalListener;

	Logger logger = LoggerFactory.getLogger(GCMPlugin.class);
	/**
	 * Created on the first AppUpdate call and reused by later ones.
	 */
	SharedPreferences appDetailsPrefs = null;

	public GCMPlugin() {
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getExtras().getString("message");
			}
		};
	}

	/**
	 * Builds a notification message. When fromJsonData parses as JSON that object is extended;
	 * otherwise a new object wraps the raw text as payload, with a millisecond id, the contentType
	 * and aMesssage as sender. Either way category is set, a from field overrides sender and time
	 * is stamped. Returns null if any put throws.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject buildMessageJson(String aMesssage,
			String fromJsonData, String contentType) {
		JSONObject message = null;
		try {
			// Text that is not JSON throws here and is swallowed; message stays null, so the
			// fallback branch below builds the wrapper instead.
			message = new JSONObject(fromJsonData);
		} catch (Exception e) {

		}
		try {
			if (message == null) {
				message = new JSONObject();
				message.put("payload", fromJsonData);
				message.put("id", System.currentTimeMillis());
				message.put("contentType", contentType);
				message.put("sender", aMesssage);
			}
			// Written in both paths, so category always equals contentType, even when the parsed
			// JSON already carried its own category.
			message.put("category", contentType);
			if (message != null) {
				// A from field, when present, wins over any sender set above.
				if (message.has("from")) {
					message.put("sender", message.get("from"));
				}
			}
			if (message != null) {
				if (message.has("url")) {
					message.put("url", message.get("url"));
				}
			}
			Date theDate = new Date();
			// Date.toString() gives a local, human-readable time string, not epoch millis like the
			// fallback id.
			message.put("time", theDate.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return message;

	}

	/**
	 * Turns each permission that ApplicateProject reports as declared into {type, value, name},
	 * where name is the text after the last dot. For example, android.permission.CAMERA gives the
	 * name CAMERA. A name with no dot is kept whole, because lastIndexOf returns -1 and substring
	 * then starts at 0. An exception stops the loop and returns the entries built so far.
	 */
	private JSONArray getPermissionsJson(Context context) {
		JSONArray messages = new JSONArray();
		int Index = 0;
		try {
			JSONObject obj = null;
			List<PermissionInfo> permissions = ApplicateProject
					.getDeclaredPermissions(context);
			for (PermissionInfo permission : permissions) {
				obj = new JSONObject();
				String permissionString = permission.name;
				String permissionName = permissionString.substring(
						permissionString.lastIndexOf(".") + 1,
						permissionString.length());
				obj.put("type", "permission");
				obj.put("value", permissionString);
				obj.put("name", permissionName);
				messages.put(Index, obj);
				Index++;
			}
		} catch (Exception er) {
			logger.error("Exception :", er);
		}
		return messages;
	}

	/** Checks whether a network connection is available or being established. **/
	public boolean isNetworkAvailable() {
		// Used by saveInventoryXML, by the registration callback and by the user action to decide
		// whether to go online.
		ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Tries the market: scheme first and falls back to the https store page when no activity can
	 * handle it. NEW_TASK is needed on both intents because they are started from the application
	 * context rather than from an activity.
	 */
	public void openAppStore() {
		String packageName = AppConfig.packageName;

		Intent intentAppStore = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		Intent intentPlayStore = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="
						+ packageName));
		intentAppStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentPlayStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			cordova.getActivity().getApplicationContext()
					.startActivity(intentAppStore);
		} catch (ActivityNotFoundException ex) {
			cordova.getActivity().getApplicationContext()
					.startActivity(intentPlayStore);
		}
	}

	/**
	 * Started from the application context, so NEW_TASK is required here as well. No plugin result
	 * is sent for this action.
	 */
	public void openLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().getApplicationContext().startActivity(intent);
	}

	/**
	 * The first chain ends at removeCorruptedImage and a separate if starts the second. An action
	 * from the first chain that does not return early (getRegisterationId) therefore also passes
	 * through the second chain's tests and then the user block. Actions compared with equals must
	 * match case exactly. Several branches send nothing when they catch an exception.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) {
		    if (action.equalsIgnoreCase("saveInventoryXML")) {
				try{
				// Positional args are copied under these names. A missing index becomes the text
				// N/A, so even a short args array yields every key.
				String[] argName = {"details", "targetUrl","imageURIAttribute","userName","date", "categoryName", "postParametrName","isEditalbeNode","currDate","uploadChoice","nodeID", "logCategory", "pKey", "fKey","interServerEnable","interServerURL", "clientLob", "online"};
				
				JSONObject obj = new JSONObject();
				for(int i = 0; i < argName.length; i++){
					obj.put(argName[i],args.optString(i,"N/A"));
				}

				// Overrides whatever string arrived at index 6 with boolean false.
				obj.put("postParametrName", false);
				obj.put("methodName", "serializeData");
				String nodeId = obj.getString("nodeID");
				String data = args.get(0).toString();
				// A blank, literal "null" or defaulted nodeID is replaced by the current time in
				// millis as text, so postReqID and reqId are never empty.
				if(nodeId == null || nodeId.equals("") || nodeId.equals("null") || nodeId.equals("N/A")){
					nodeId = System.currentTimeMillis() + "";
				}
				obj.put("postReqID", nodeId);
				obj.put("reqId", nodeId );
				obj.put("data", data);
				obj.put("postStatus", "Pending");
				obj.put("status", "Pending");
				obj.put("postReason", "N/A");
				obj.put("postBlobUpload", "N/A");
				obj.put("postBlobUploadURL", "N/A");
				obj.put("blopUpload", "N/A");
				UUID uuid = UUID.randomUUID();
				// A fresh random UUID for each call, independent of nodeID.
				obj.put("referenceId", uuid + "");
				boolean isNetworkAvailable= false;
				// Network state is sampled once. The same result decides whether engageStatus and
				// engagedAt are written and whether a post is started below.
				if(isNetworkAvailable()){
					obj.put("engageStatus", "Y");
					obj.put("engagedAt", System.currentTimeMillis() + "");
					isNetworkAvailable = true;
				}
				// Saved before any post begins, so the pending record exists whether or not the
				// device is online.
				RequestStore.save(obj);
				
				if(isNetworkAvailable){
					DataInventoryXML dataInvObj = new DataInventoryXML();
					// The saved object is converted with DataInventoryXML.getDIM and handed to
					// PostHelper.postAsync.
					DataInventoryXML.DataInventoryModel model = dataInvObj.getDIM(obj);

					PostHelper helper = new PostHelper();
					helper.postAsync(model);
				}
				
				// OK is sent once save and the postAsync call have returned. An error sends the
				// exception text.
				callbackContext.sendPluginResult(new PluginResult(Status.OK));
				}catch(Exception er){
					er.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(statusError, er.toString()));
				}
				return true;
			}else if (action.equalsIgnoreCase("getRegisterationId")) {
				try{
				// A new client replaces gcmClient. The result below is sent right after register
				// is called, so it holds the id from this callback only if onRegistered has
				// already run; otherwise it holds an earlier id or the empty string.
				gcmClient = new GcmClient(cordova.getActivity(), senderId);
				gcmClient.register(new GcmClient.RegistrationCallback() {
					@Override
					public void onRegistered(String regId, boolean isNewRegistration) {
						registrationId = regId;
						logger.info("GCM Registration Successfully Done.. "
								+ regId
								+ " and isNewRegistration "
								+ isNewRegistration);
						// An id is passed to ServerUtilities only when it is non-empty and the
						// network is available at the moment the callback runs.
						if(!regId.isEmpty()){
							try {
								if (isNetworkAvailable()) {
									ServerUtilities.runAsync(regId);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				PluginResult result = new PluginResult(Status.OK,
						registrationId);
				callbackContext.sendPluginResult(result);
				
		} catch (Exception e) {
			// No result is sent on failure, and the branch does not return, so control continues
			// into the second chain and the user block.
			e.printStackTrace();
		}

		} else if (action.equalsIgnoreCase("deleteLogs")) {
		try {
			// Only index 1 is read. The value is queued unparsed as reqIdList in a
			// deleteSelectedNodes request; nothing is deleted here.
			String name = args.get(1).toString();
			JSONObject jsObj = new JSONObject();
			jsObj.put("methodName", "deleteSelectedNodes");
			jsObj.put("reqIdList", name);
			RequestStore.save(jsObj);
			callbackContext.sendPluginResult(new PluginResult(Status.OK));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
		
	} else if (action.equalsIgnoreCase("download")) {
		try {
			// Args are fileName, blobKey and dirName, in that order.
			String fileName = args.getString(0);
			String blobKey = args.getString(1);
			String dirName = args.getString(2);
			DownloadRequest r1 = new DownloadRequest();
			r1.setFileName(fileName);
			r1.setDirName(dirName);
			r1.setBlobKey(blobKey);

			// The contains check keeps a request that is already queued from being added twice.
			if (!DownloadQueue.contains(r1)) {
				DownloadQueue.enqueue(r1);
			}
			// The reply joins dirName and fileName with no separator, so "/d/" plus "a.jpg" gives
			// "/d/a.jpg".
			callbackContext.sendPluginResult(new PluginResult(Status.OK, dirName+fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
		
	} else if(action.equalsIgnoreCase("removeCorruptedImage")){
		try {
			String blobKey = args.getString(0);
			String fileName = args.getString(1);
			String dirPath = args.getString(2);
			String dirName = args.getString(3);
			try{
				// Reduces a full file path to its directory, so /a/b/img.jpg becomes /a/b. A bare
				// name with no separator gives null.
				File f = new File(dirPath);
				dirPath = f.getParent();
			}catch(Exception er){
				er.printStackTrace();
			}

			DownloadRequest r1 = new DownloadRequest();
			r1.setFileName(fileName);
			r1.setDirName(dirPath);
			r1.setBlobKey(blobKey);
			// The trimmed directory becomes the request's dirName, while args[3] is stored through
			// setPath.
			r1.setPath(dirName);

			if (!DownloadQueue.contains(r1)) {
				DownloadQueue.enqueue(r1);
			}
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "SUCCESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

		if (action.equalsIgnoreCase("autoDeleteFiles")) {
			try {
			JSONArray filePaths = args.getJSONArray(0);
			for (int i = 0; i < filePaths.length(); i++) {
				String f = filePaths.get(i).toString();
				if (f.contains("file://")) {
					f = f.replace("file://", "");
				}
				File f2 = new File(f);
				if (f2.exists()) {
					f2.delete();
				}

			}
			callbackContext
					.sendPluginResult(new PluginResult(statusOk, "success"));
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext
					.sendPluginResult(new PluginResult(statusOk, "failure"));
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext
					.sendPluginResult(new PluginResult(statusOk, "failure"));
		}
		} else if (action.equalsIgnoreCase("size")) {
			try {
			// Replies with the length in bytes as text. A missing file or any error gives "0",
			// still with OK status.
			String f = args.getString(0);
			if (f.contains("file://")) {
				f = f.replace("file://", "");
			}
			File f2 = new File(f);
			long l = 0;
			if (f2.exists()) {
				l = f2.length();
			}
			callbackContext.sendPluginResult(new PluginResult(statusOk, l + ""));
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(statusOk, "0"));
		}
		} else if (action.equalsIgnoreCase("check")) {
			try {

				String name = args.getString(0);
				// Replies with DownloadService.isDownloaded as the text "true" or "false".
				boolean d = DownloadService.isDownloaded(name);
				callbackContext.sendPluginResult(new PluginResult(Status.OK, d + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		} else if (action.equalsIgnoreCase("checkongoingdownload")) {
			try {
				JSONObject d = new JSONObject(args.getString(0));
				String path = d.getString("path");
				if (path.contains("file://")) {
					path = path.replace("file://", "");
				}
				File f = new File(path);
				long l = f.length();
				d.put("currSize", l);
				d.put("path", path);
				callbackContext.sendPluginResult(new PluginResult(statusOk, d
						.toString()));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(statusOk,
						"null"));
			}

		} else if (action.equalsIgnoreCase("queuesize")) {
			try {
				// Reports the size of DownloadService.queue as text.
				callbackContext.sendPluginResult(new PluginResult(Status.OK, DownloadService.queue.size()+""));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		} else if (action.equalsIgnoreCase("deleteNotificationFile")) {

			try {
				String name = args.getString(0);
				String fileName = args.getString(1);
				String dirName = args.getString(2);
				// Builds <external root>/dirName/name/fileName. For example, dirName app, name n1
				// and fileName a.pdf give <root>/app/n1/a.pdf. This branch sends no result.
				String deletePath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/"
						+ dirName
						+ "/"
						+ name
						+ "/"
						+ fileName;
				try {
					File file = new File(deletePath);
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (action.equals("notificationXml")) {

			try {
				// The action name must match case exactly. The XML text goes to DownloadService
				// and no result is sent back.
				String xml = args.getString(0);
				DownloadService.saveNotificationXml(xml);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if(action.equalsIgnoreCase("getNotfFilePath")){
			try {
				// Returns the external storage root with a trailing slash.
				String field = Environment.getExternalStorageDirectory().getPath() + "/";

				if (field != null) {
					callbackContext
							.sendPluginResult(new PluginResult(statusOk, field));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (action.equalsIgnoreCase("messages")) {
			// Nothing to do for this action.
		} else if(action.equals("isGPSEnabled")){
			boolean isGPSEnabled = false;
			LocationManager locManager = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);

			try {
				// Only the GPS provider is checked. A device without one counts as enabled, so
				// ERROR is sent only when GPS exists but is off, or when the lookup throws.
				List<String> providers = locManager.getAllProviders();
				if(providers.contains(LocationManager.GPS_PROVIDER)){
					isGPSEnabled = locManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
				else {
					isGPSEnabled = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isGPSEnabled) {
				callbackContext.sendPluginResult(new PluginResult(Status.OK));
			} else {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR));
			}
		} else if(action.equals("redirectToSettings")){
			openLocationSettings();
		
		} else if (action.equals("Status")) {
			boolean isGPSEnabled = false;
			LocationManager locManager = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);

			try {
				// Unlike isGPSEnabled, a missing GPS provider reports NETWORK here. Both answers
				// use OK status, and the text carries the result.
				List<String> providers = locManager.getAllProviders();
				if(providers.contains(LocationManager.GPS_PROVIDER)){
					isGPSEnabled = locManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isGPSEnabled) {
				callbackContext.sendPluginResult(new PluginResult(statusOk,
						"GPS"));
			} else {
				callbackContext.sendPluginResult(new PluginResult(statusOk,
						"NETWORK"));
			}
		} else if (action.equalsIgnoreCase("getdeviceID")) {
			try {
					// deviceInfo is serialized right after register is called. It contains regId
					// only if the callback has already run, and the id is blank when the
					// registration is new.
					final JSONObject deviceInfo = new JSONObject();
				 	GcmClient gcmClient = new GcmClient(cordova.getActivity(), AppConfig.senderId);
					gcmClient.register(new GcmClient.RegistrationCallback() {
					@Override
					public void onRegistered(String regId, boolean isNewRegistration) {

						if (!isNewRegistration) {
							try {
								deviceInfo.put("regId", regId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								deviceInfo.put("regId", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				});

				callbackContext.sendPluginResult(new PluginResult(Status.OK,
					deviceInfo.toString()));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else if (action.equalsIgnoreCase("getEncryptedData")) {
			try {
				Encryptor eObj = new Encryptor();

				String s = args.getString(0);
				// args[0] is replaced by Encryptor.encrypt's output. Nothing is sent if encryption
				// throws.
				s = eObj.encrypt(s);
				callbackContext.sendPluginResult(new PluginResult(statusOk, s));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(action.equalsIgnoreCase("deleteFile")){
			try{
				JSONArray d = args.getJSONArray(0);
				String filePath = null;
				// Names are resolved against the same base that getFilePath returns: the storage
				// root when AppConfig.dirName is null, otherwise
				// <root>/Android/data/<packageName>/<dirName>/. Entry a.txt with dirName docs
				// gives <root>/Android/data/<package>/docs/a.txt.
				if(AppConfig.dirName==null){
					filePath = Environment.getExternalStorageDirectory().getPath()
						+ "/";
				}else{
					filePath = Environment.getExternalStorageDirectory().getPath()
						+ "/Android/data/"+AppConfig.packageName+"/" + AppConfig.dirName+"/";
				}
				// An error on one file is logged and the loop moves on. OK is sent after all
				// entries are tried.
				for(int i = 0; i < d.length(); i++){
					String s = filePath + d.get(i);
					try{
						File file = new File(s);
						if (file.exists()) {
							file.delete();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				callbackContext.sendPluginResult(new PluginResult(statusOk));
			}catch(Exception e){
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(statusError, e.toString()));
			}
		}else if (action.equalsIgnoreCase("getFilePath")) {
			try {
				String field = null;
				// Uses the same base-path rule as deleteFile.
				if(AppConfig.dirName==null){
			 	    field = Environment.getExternalStorageDirectory().getPath()
						+ "/";
				}else{
					field = Environment.getExternalStorageDirectory().getPath()
						+ "/Android/data/"+AppConfig.packageName+"/" + AppConfig.dirName+"/";
				}
				if (field != null) {
					callbackContext
							.sendPluginResult(new PluginResult(statusOk, field));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if (action.equalsIgnoreCase("getdeviceDetails")) {
			try {
				TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

				DeviceDetails obj = new DeviceDetails();
				// DeviceDetails.getDeviceInfo builds the reply text from the TelephonyManager and
				// the Cordova interface.
				String deviceDetails =  obj.getDeviceInfo(tm, cordova);
				callbackContext.sendPluginResult(new PluginResult(statusOk,
					deviceDetails));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (action.equalsIgnoreCase("dateSettingRedirect")) {
			// Opens the system date settings and sends no result.
			Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cordova.getActivity().getApplicationContext().startActivity(intent);

		}else if (action.equalsIgnoreCase("getRamDetails")) {
			try {
				Context context = cordova.getActivity().getApplicationContext().getApplicationContext();
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
				// A TreeMap keyed by pid makes the per-process queries below run in ascending pid
				// order.
				Map<Integer, String> pidMap = new TreeMap<Integer, String>();

			// Retrieve a list of running processes
			for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
				pidMap.put(procInfo.pid, procInfo.processName);
			}

			// Sums over every listed process: totalRam from PSS, privateRam from private dirty and
			// sharedRam from shared dirty, each in kilobytes as Debug.MemoryInfo reports them.
			int totalRam = 0; 
			int sharedRam = 0;
			int privateRam = 0;
			
			for (int pid : pidMap.keySet()) {
				int pids[] = new int[1];
				pids[0] = pid;

				// Memory is queried one pid at a time, each wrapped in a one-element array.
				Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					String.format("** MEMINFO in pid %d [%s] **\n",
						pids[0], pidMap.get(pids[0]));
					privateRam += pidMemoryInfo.getTotalPrivateDirty();
					totalRam += pidMemoryInfo.getTotalPss();
					sharedRam += pidMemoryInfo.getTotalSharedDirty();

				}
			}
			callbackContext.sendPluginResult(new PluginResult(statusOk, new JSONObject().put("totalRam", totalRam).put("privateRam", privateRam).put("sharedRam", sharedRam)));

		}catch(Exception e){
			e.printStackTrace();
		}
		}
		else if (action.equalsIgnoreCase("getGPS")) {
			LocationManager locationManager = (LocationManager) cordova
					.getActivity().getSystemService(Context.LOCATION_SERVICE);
			List<String> matchingProviders = locationManager
					.getProviders(true);
			// Among the last known fixes of enabled providers, the one with the smallest accuracy
			// radius wins, and any real fix beats this starting value. With gps at 12 m and
			// network at 40 m the gps fix is used. The comparison is strict, so on a tie the
			// earlier provider is kept.
			double bestAccuracy = 1000000;
			double lon = 0.0;
			double lat = 0.0;
			double altitude = 0.0;
			double accuracy = 0.0;
			for (String provider : matchingProviders) {
				Location location = locationManager
						.getLastKnownLocation(provider);
				if (location != null) {
					float accu = location.getAccuracy();
					if (bestAccuracy > accu) {
						lon = location.getLongitude();
						lat = location.getLatitude();
						accuracy = location.getAccuracy();
						altitude = location.getAltitude();
						bestAccuracy = accuracy;
					}
				}
			}
			// Reply format is lat~lon~accuracy~altitude. With no fix at all it reads
			// 0.0~0.0~0.0~0.0.
			callbackContext
					.sendPluginResult(new PluginResult(statusOk, lat + "~"
							+ lon + "~" + accuracy + "~" + altitude));

		}else if (action.equalsIgnoreCase("saveOrsend")) {

		try {
			String uidList = args.get(0).toString();
			// Every double-quoted substring of args[0] becomes a reqID, so ["a1","b2"] yields a1
			// and b2. Each one gets a changeAttributeValue request that sets uploadChoice to Send.
			// Only JSONException is caught here.
			String[] uidListObj = org.apache.commons.lang.StringUtils.substringsBetween(uidList,"\"","\"");
				
			for(int i = 0; i < uidListObj.length; i++){	
				JSONObject jsObj = new JSONObject();
				jsObj.put("methodName", "changeAttributeValue");
				jsObj.put("reqID", uidListObj[i]);
				jsObj.put("attributeName", "uploadChoice");
				jsObj.put("attributeValue", "Send");

				RequestStore.save(jsObj);
			}
			callbackContext.sendPluginResult(new PluginResult(statusOk));
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(statusError, e.toString()));
		}
	}else if (action.equalsIgnoreCase("networkStrength")) {
		try {
			// Disconnected gives 0. On wifi the value is a level from 0 to 100 taken from
			// calculateSignalLevel with 101 levels, and only when the connected BSSID appears in
			// the scan results. On mobile it is the first cell's dBm reading, so the scale depends
			// on the link type.
			final ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isConnected = manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable() && manager.getActiveNetworkInfo().isConnected();

			int percentage = 0;
			if(isConnected)
			{
				if(manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
				{
					WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					{
						List<ScanResult>  results = wifiManager.getScanResults();
						for(ScanResult result : results)
						{
							if(result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID()))
							{
								percentage = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 101);
							}
						}
					}
				}
				else if(manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)
				{
					TelephonyManager telephonyManager = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					if(telephonyManager.getAllCellInfo() != null)
					{
						CellInfoGsm strength = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
						percentage = strength.getCellSignalStrength().getDbm();
					}
					// The previous listener is unregistered before a new one is registered, so
					// repeated calls leave only one active.
					if (signalListener != null) {
						telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
					}
					telephonyManager.listen(signalListener = new PhoneStateListener() {
						@Override
						public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						signalStrength.getGsmSignalStrength();
						super.onSignalStrengthsChanged(signalStrength);
					}
				}, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
				}
			}  
			callbackContext.sendPluginResult(new PluginResult(statusOk, percentage));
		} catch (Exception e) {
                   e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(statusError, e.toString()));
		}
	} else if (action.equals("redirectToAppStore")) {
		openAppStore();

	} else if (action.equals("getAppPackageName")) {
		// Returns the configured AppConfig.packageName, not the running context's package.
		String packageName = AppConfig.packageName;
		callbackContext.sendPluginResult(new PluginResult(Status.OK, packageName));

	} else if (action.equals("checkNetworkStatus")) {
		ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stricter than isNetworkAvailable: the network must be available and connected, and
		// connecting is not enough. The answer is the text true or false.
		boolean isConnected = manager.getActiveNetworkInfo() != null
				&& manager.getActiveNetworkInfo().isAvailable()
				&& manager.getActiveNetworkInfo().isConnected();
		callbackContext
				.sendPluginResult(new PluginResult(statusOk, isConnected + ""));

	} else if (action.equals("latestUpdate")) {
		// Records are read, then deleted, and the flag is reset, so a following
		// latestUpdateRequired call reads false until something sets it again.
		JSONArray latestUpdate = Database.readRecords("latestUpdate", "");
		Database.delete("latestUpdate", "");
		AppConfig.latestUpdateRequired = false;
		callbackContext.sendPluginResult(new PluginResult(statusOk, latestUpdate));

	} else if (action.equals("latestUpdateRequired")) {
		callbackContext
				.sendPluginResult(new PluginResult(statusOk, AppConfig.latestUpdateRequired));

	} else if (action.equals("fetchAppsJob")) {
		JSONArray appsJobs = new JSONArray();
		JSONObject jsonData = null;
		String condition = "";
		
		try{
			if(args.length() > 0){
				jsonData = args.getJSONObject(0);
			}
			if(jsonData != null){
			
				// Each key/value pair of args[0] becomes key = 'value', with single quotes in
				// values doubled and pairs joined by AND. {status:"Pending", reqId:"7"} gives
				// WHERE status = 'Pending' AND reqId = '7'; the pair order follows JSONObject
				// iteration.
				condition = "WHERE ";
				Iterator<?> keys = jsonData.keys();
			    
			    while( keys.hasNext() ) {
			        String key = (String)keys.next();
			        
			        condition = condition + key + " = '" + jsonData.getString(key).replace("'", "''") + "'";
			        if(keys.hasNext()){
			        	condition = condition + " AND ";
			        }
			    }
		    }else{
		    	condition = "";
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Appended in every case, so rows come back newest reqId first even with no filter.
		condition = condition + " ORDER BY reqId DESC";
		
		appsJobs = Database.readRecords("AppsJobs", condition);
		callbackContext
				.sendPluginResult(new PluginResult(statusOk, appsJobs));
	} else if (action.equals("fetchAppsJobwithCondition")) {
		JSONArray appsJobs = new JSONArray();
		JSONObject jsonData = null;
		String condition = "";
		try{
			if(args.length() > 0){
				jsonData = args.getJSONObject(0);
			}
			if(jsonData != null){
				// The condition text is passed to readRecords unchanged, so it must already be a
				// complete clause such as WHERE ... ORDER BY ....
				condition = jsonData.get("condition").toString();
			}else{
		    	condition = "";
		    }
		}catch (JSONException e) {
			e.printStackTrace();
		}
		appsJobs = Database.readRecords("AppsJobs", condition);
		callbackContext
				.sendPluginResult(new PluginResult(statusOk, appsJobs));
	} else if (action.equals("getApplicationData")) {
		// Returns every row of application_data.
		JSONArray appData = Database.readRecords("application_data", "");
		callbackContext.sendPluginResult(new PluginResult(statusOk, appData));
	}else if (action.equalsIgnoreCase("geofenceTransitionHandler")) {
		try {
				String jsonObj;
				String message = "";
				jsonObj = args.getString(0);
				if(jsonObj != null){
					// args[0] is an @@-separated string whose third field is the place name.
					// "a@@b@@Store 5" gives "Store 5 ENTERED". When getEnterStatus returns EMPTY,
					// the already-entered message is sent instead. Any other transition type sends
					// an empty message.
					String transitionType = args.getString(1);
					GeofenceHelper GeofenceHelperObj = new GeofenceHelper();

					if(transitionType != null && transitionType.equalsIgnoreCase("ENTER")){
						if(!GeofenceHelperObj.getEnterStatus(jsonObj).equals("EMPTY")){
							String outletInfo[] = jsonObj.split("@@");
							if(outletInfo != null){
								message = outletInfo[2] + " ENTERED";
							}
						}else{
							String outletInfo[] = jsonObj.split("@@");
							if(outletInfo != null){
								message = "You've already entered " + outletInfo[2];
							}
						}
					}else if(transitionType != null && transitionType.equalsIgnoreCase("EXIT")){
						message = GeofenceHelperObj.getExitMessage(jsonObj);
					}
				}
			
		callbackContext.sendPluginResult(new PluginResult(statusOk, message));

		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}else if (action.equalsIgnoreCase("clientFilesConfiguration")) {
		try {
			String configString = args.get(0).toString();
			JSONObject jsonObject = new JSONObject();
			// A null arg or the literal "null" falls back to ClientConfig.defaults(). In both
			// cases PACKAGE_NAME is added from the running context.
			if(configString!=null && !configString.equals("null")){
				jsonObject = ClientConfig.parse(configString);
			}else{
				jsonObject = ClientConfig.defaults();
			}
			jsonObject.put("PACKAGE_NAME",cordova.getContext().getPackageName());
			callbackContext
					.sendPluginResult(new PluginResult(statusOk,
							jsonObject));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}else if (action.equalsIgnoreCase("readAppJobsTable")) {
		try {
			try {
				// Walks every table described by SQLiteTableSchema. Tables that do not exist are
				// left alone. An existing but empty table is dropped and recreated from the
				// schema's query and index settings.
				SQLiteTableSchema sqlObj = new SQLiteTableSchema();
				JSONObject tableSchema = sqlObj.tableSchema();
				Iterator<?> keys = tableSchema.keys();
			  
				while (keys.hasNext() ) {
					String key = (String) keys.next();
				    JSONObject tableJSON = tableSchema.getJSONObject(key);

				    boolean tableExist = Database.checkExistingTables(tableJSON.get("tableName").toString());
					if (tableExist) {
						JSONArray existingTableRecords = Database.readRecords(tableJSON.get("tableName").toString(), "");
						if (existingTableRecords == null || existingTableRecords.length() == 0) {
							Database.dropTable(tableJSON.get("tableName").toString());
							boolean indexRequired = Boolean.parseBoolean(tableJSON
									.get("indexReq").toString());
							Database.createNewTables(tableJSON.get("query").toString(),
									indexRequired, tableJSON.get("indexName").toString(), tableJSON.get("tableName").toString(), tableJSON.get("indexCols").toString());
							// After a rebuild, an empty latestUpdate table clears
							// AppConfig.latestUpdateRequired.
							if(tableJSON.get("tableName").toString().equalsIgnoreCase("latestUpdate")){
								if(Database.getCount("latestUpdate", "") == 0){
									AppConfig.latestUpdateRequired = false;
								}
							}
						}else{
							JSONArray dummyJSONArray = new JSONArray();
							// A non-empty table is probed by inserting its dummyData row. When the
							// insert succeeds, the row is removed again with the schema's
							// deleteQuery and the table is kept.
							dummyJSONArray.put(tableJSON.getJSONObject("dummyData"));
							if(Database.insert(tableJSON.get("tableName").toString(), dummyJSONArray) != -1){
								String deleteWhereCondition = tableJSON.get("deleteQuery").toString();
								Database.delete(tableJSON.get("tableName").toString(), deleteWhereCondition);
							}else{
								// When the insert returns -1, the rows read earlier are held in
								// memory while the table is dropped and rebuilt from the schema,
								// and then they are inserted back.
								if(existingTableRecords != null && existingTableRecords.length() > 0){
									Database.dropTable(tableJSON.get("tableName").toString());
									boolean indexRequired = Boolean.parseBoolean(tableJSON
										.get("indexReq").toString());
									Database.createNewTables(tableJSON.get("query").toString(),
										indexRequired, tableJSON.get("indexName").toString(), tableJSON.get("tableName").toString(), tableJSON.get("indexCols").toString());
									Database.insert(tableJSON.get("tableName").toString(), existingTableRecords);
									if(tableJSON.get("tableName").toString().equalsIgnoreCase("latestUpdate")){
										if(Database.getCount("latestUpdate", "") == 0){
											AppConfig.latestUpdateRequired = false;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
		}
		// OK with empty text is sent whatever happened above; errors appear only in the log.
		callbackContext
				.sendPluginResult(new PluginResult(statusOk, ""));

	}else if ("checkFilePathExistOrNot".equalsIgnoreCase(action)) {
		try {
			String path = args.getString(0);
			if (path.contains("file://")) {
				path = path.replace("file://", "");
			}
			File f2 = new File(path);
			callbackContext.sendPluginResult(new PluginResult(statusOk, f2.exists()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}else if("JAVADB".equalsIgnoreCase(action)){
		try {
			// A null result becomes empty text. keepCallback leaves the JS callback registered, so
			// the same context can deliver further results.
			Object value = JavaDbExecutor.execute(args.get(0));
			if (value == null) {
				value = "";
			}
			PluginResult pluginResult = new PluginResult(statusOk, value.toString());
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}else if("getEntryURL".equals(action)){
		final Context context = cordova.getActivity().getApplicationContext().getApplicationContext();
		// Reads ENTRY_URL from the EntryURLData preferences. A missing key gives a null message.
		SharedPreferences preferences = context.getSharedPreferences("EntryURLData", Context.MODE_PRIVATE);
		String entryURL = preferences.getString("ENTRY_URL", null);
		callbackContext.sendPluginResult(new PluginResult(statusOk, entryURL));
	}else if("deleteEntryURL".equals(action)){
		final Context context = cordova.getActivity().getApplicationContext().getApplicationContext();
		SharedPreferences preferences = context.getSharedPreferences("EntryURLData", Context.MODE_PRIVATE);
		// Clears the whole EntryURLData file, not just ENTRY_URL. commit writes synchronously
		// before the reply is sent.
		preferences.edit().clear().commit();
		callbackContext.sendPluginResult(new PluginResult(statusOk, "true"));
	}else if("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)) {
		// args[0] must be a JSONObject with dirName, a downloadImgConfig that maps table names to
		// arrays of attribute suffixes, and an optional filterCond. The work runs off the UI
		// thread, and SUCCESS is sent as soon as the task is started, before any query runs.
		AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try{
					JSONObject queryObj = (JSONObject)params[0];
					String dirPath = queryObj.getString("dirName");
					String path = queryObj.getString("dirName");
					if(dirPath.contains("file://")){
						dirPath = dirPath.replace("file://", "");
					}
					JSONObject obj = queryObj.getJSONObject("downloadImgConfig");
					String queryFilterCond = "";
					if(queryObj.has("filterCond"))
						queryFilterCond = queryObj.getString("filterCond");
					
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
					    JSONArray fileNames = obj.getJSONArray(key);
					    String fileNameWhereClause = "";
					    String colums = "";
					    // For suffixes [A, B] this builds the columns
					    // fileNameA,blobKeyA,filePathA,fileNameB,blobKeyB,filePathB and the clause
					    // WHERE (filePathA = '' OR filePathB = '' OR .
					    for(int i = 0; i < fileNames.length(); i++){
					    	String attribute = fileNames.getString(i);
					    	colums += "fileName" + attribute + ",";
					    	colums += "blobKey" + attribute + ",";
					    	colums += "filePath" + attribute + ",";
					    	if(i == 0){
					    		fileNameWhereClause += " WHERE (";
					    	}
					    	fileNameWhereClause += "filePath" + attribute + " = '' OR ";
					    }
						// Removes the trailing " OR " (four characters) and closes the
						// parenthesis. filterCond is appended after it as-is.
						fileNameWhereClause = fileNameWhereClause.substring(0, fileNameWhereClause.length() - 4) + ")";
						
					    //attach filters conditions
					    fileNameWhereClause += queryFilterCond;
					    
					    colums = colums.substring(0, colums.length() - 1);
					    
					    // Tables that do not exist are skipped.
					    boolean isTableExist = Database.checkExistingTables(key);
						if(isTableExist){
							String selectQuery = "SELECT DISTINCT " + colums + " FROM " + key + fileNameWhereClause;

							JSONArray jsonArray = Database.executeRawQuery(selectQuery);
							for(int i = 0; i < jsonArray.length(); i++){
								JSONObject jsObj = jsonArray.getJSONObject(i);
								for (int j = 0; j < fileNames.length(); j++) {
									String attribute = fileNames.getString(j);
									// Only suffixes whose filePath is still empty and that have
									// both fileName and blobKey are handled.
									if(jsObj.optString("filePath" + attribute, "").equals("")){
										String fileName = jsObj.optString("fileName" + attribute, "");
										String blobKey = jsObj.optString("blobKey" + attribute, "");
										if (!fileName.equals("") && !blobKey.equals("")) {
											String fullPath = dirPath + fileName;
											File f = new File(fullPath);
											// If the file is missing, a download is queued that
											// carries the table, the where clause and the filePath
											// value to write, with updatable set. If the file is
											// already on disk, the filePath is written directly.
											if(!f.exists()){
												// Single quotes in the file name are doubled, so
												// O'Neil.jpg becomes O''Neil.jpg inside the literal.
												String whereClause = "where fileName" + attribute + " = '" + fileName.replace("'", "''") + "'";
												JSONObject updateColume = new JSONObject();
												updateColume.put("filePath" + attribute, fullPath);

												DownloadRequest r1 = new DownloadRequest();
												r1.setFileName(fileName);
												r1.setDirName(path);
												r1.setBlobKey(blobKey);
												r1.setCondition(whereClause);
												r1.setJsonData(updateColume);
												r1.setUpdatable(true);
												r1.setTableName(key);

												if (!DownloadQueue.contains(r1)) {
													DownloadQueue.enqueue(r1);
												}
											}else{
												JSONObject updateObj = new JSONObject();
												updateObj.put("filePath" + attribute, fullPath);

												String whereClause = "where fileName" + attribute + " = '" + fileName.replace("'", "''") + "'";
												try{
													Database.update(key, updateObj, whereClause);
												}catch(Exception ex){
													ex.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}
		};
		try{
			task.execute(args.get(0));
			callbackContext.sendPluginResult(new PluginResult(statusOk, "SUCCESS"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	} else if ("CHANGE_JAVA_CONFIGURATION".equals(action)) {
        try {
			// Only the key enableSqliteConnection has an effect, and it only ever sets
			// sqliteEnabled to true. Other keys still get SUCCESS.
			JSONObject jsonObject = (JSONObject) args.get(0);
			String key = jsonObject.getString("key");
			if("enableSqliteConnection".equals(key)){
				AppConfig.sqliteEnabled = true;
			}
			callbackContext.sendPluginResult(new PluginResult(statusOk, "SUCCESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }else if("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)){
		 try {
			 // A new DownloadService instance starts the sync with the application context.
			 new DownloadService().startBackgroundSync(cordova.getActivity().getApplicationContext());
			 callbackContext.sendPluginResult(new PluginResult(statusOk, "SUCCESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	} else if (action.equalsIgnoreCase("getdevicePermissionsInfo")) {
		try {
			// This fixed list is what DeviceDetails.describePermissions reports on, independent of
			// the manifest.
			String permissions[] = { Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE };
			String deviceDetails = DeviceDetails.describePermissions(
					cordova.getActivity().getApplicationContext(), permissions);
			callbackContext.sendPluginResult(new PluginResult(statusOk,
					deviceDetails));

		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.sendPluginResult(new PluginResult(statusError,
					"Failed to get permissions"));
		}

	} else if (action.equalsIgnoreCase("automaticDateTime")) {
		// "true" opens the date settings and answers true. "false" answers with isAutoTimeEnabled
		// as text. Any other value, including a missing arg (which defaults to "null"), answers
		// true.
		String dateTime = args.optString(0, "null");
		if (dateTime.equalsIgnoreCase("true")) {
			DeviceDetails obj = new DeviceDetails();
			obj.openDateSettings(cordova.getActivity().getApplicationContext());

			callbackContext.sendPluginResult(new PluginResult(statusOk, "true"));
		} else if (dateTime.equalsIgnoreCase("false")) {
			String currentDateTime = "";
			try {
				DeviceDetails obj = new DeviceDetails();
				currentDateTime = obj.isAutoTimeEnabled(cordova.getActivity()
						.getApplicationContext())
						+ "";
				callbackContext
						.sendPluginResult(new PluginResult(statusOk, currentDateTime));

			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(statusError,
						"Failed"));
			}

		} else {
			callbackContext.sendPluginResult(new PluginResult(statusOk, "true"));
		}

	} else if (action.equalsIgnoreCase("FetchOutletDistanceThroughJava")) {
		
		// Answers true and does no other work.
		callbackContext.sendPluginResult(new PluginResult(statusOk, "true"));
	}else if("AppUpdate".equals(action)){
		if(appDetailsPrefs == null)
			appDetailsPrefs = cordova.getActivity().getApplicationContext().getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
		// args[0] selects the sub-command. NoUpdate stores args[1] (default NA) under
		// NO_UPDATE_VERSION. NoUpdateVersion reads it back (NA if absent). DropTables reads that
		// flag (default "false"), and ResetDropTables removes it. Unknown values answer SUCCESS
		// and change nothing.
		String value = args.optString(0, "");
		String result = "SUCCESS";
		if(value.equalsIgnoreCase("NoUpdate")){
			SharedPreferences.Editor editor = appDetailsPrefs.edit();
			value = args.optString(1, "NA");
			editor.putString("NO_UPDATE_VERSION", value);
			editor.commit();
		}else if(value.equalsIgnoreCase("NoUpdateVersion")){
			value = appDetailsPrefs.getString("NO_UPDATE_VERSION", "NA");
			result = value;
		}else if(value.equalsIgnoreCase("DropTables")){
			value = appDetailsPrefs.getString("DropTables", "false");
			result = value;
		}else if(value.equalsIgnoreCase("ResetDropTables")){
			SharedPreferences.Editor editor = appDetailsPrefs.edit();
			editor.remove("DropTables");
			editor.commit();
		}
		callbackContext.sendPluginResult(new PluginResult(statusOk, result));
	} else if("recreateAppTables".equals(action)){
		// Answers SUCCESS and does no other work.
		callbackContext.sendPluginResult(new PluginResult(statusOk, "SUCCESS"));
	} else if ("getPermissionsToAsk".equals(action)){
		// Sends the declared-permission list built by getPermissionsJson.
		JSONArray jsonArray = getPermissionsJson(cordova.getContext());
		callbackContext.sendPluginResult(new PluginResult(statusOk, jsonArray));
	}else if ("SetStatusBarColor".equals(action)) {
		try {
			// Defaults to Black. The text goes to Color.parseColor, which accepts #RRGGBB forms
			// and a set of color names. Below Lollipop nothing changes, and no result is sent
			// either way.
			String color = "Black";
			if(args.length() > 0 && !args.optString(0, "").equals("")){
				color = args.getString(0);
			}	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = cordova.getActivity().getWindow();
				window.setStatusBarColor(Color.parseColor(color));
			} 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	} else if ("featureBasedPermissions".equals(action)) {
		try {
			PermissionHelper permissionHelper = PermissionHelper.getInstance();
			Context context = ApplicateProject.getAppContext();
			if (!"OpenPermissionsDialog".equals(args.getString(0))) {
				String[] permissionsToRequest;
				// args[0] lists permission names split on commas, or on spaces when there is no
				// comma, so "a,b" and "a b" both give two names.
				if (args.getString(0).indexOf(',') == -1) {
					permissionsToRequest = args.getString(0).split(" ");
				}
				else {
					permissionsToRequest = args.getString(0).split(",");
				}
				boolean pendingPermission = false;
				for (int i = 0; i < permissionsToRequest.length; i++) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(context,permissionsToRequest[i]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
						pendingPermission = true;
					}
				}
				final PluginResult PermissionsGranted = new PluginResult(statusOk,"GRANTED");
				// GRANTED is sent at once only when every listed permission is already granted.
				// Otherwise PermissionHelper is given the callback context and request code 121 to
				// ask for them.
				if (!pendingPermission) {
					callbackContext.sendPluginResult(PermissionsGranted);
				} else {
					permissionHelper.requestPermissions(callbackContext,permissionsToRequest, 121, cordova.getActivity());

				}
			} else {
				// The literal OpenPermissionsDialog opens the dialog instead of checking
				// permissions.
				permissionHelper.openPermissionsDialog(cordova);
			}

		} catch (Exception er) {
			er.printStackTrace();
		}
	}

		try{
			// Runs for every action that reaches this point, but acts only for "user" with a
			// non-empty args array. Args are 0 user id, 1 pass, 2 login token, 3 orgz and 4
			// number.
			if(args != null && args.length() > 0 && action.equalsIgnoreCase("user")){
				if(action.equalsIgnoreCase("user")){
					String number = args.getString(4);
					CommonUtilities.USER_ID = args.getString(0);
					CommonUtilities.loginToken = args.getString(2);
					CommonUtilities.orgz = args.getString(3);
					// The pass is URL-encoded before it is stored.
					CommonUtilities.PASS_ID = URLEncoder.encode(args.getString(1));
					DownloadService.currentUserId = CommonUtilities.USER_ID;
					// Keeps only digits, so "+12-34" becomes "1234".
					DownloadService.userNumber = number.replaceAll("[^\\d]", "");

					if(!(isNetworkAvailable())){
						// When offline, the fields above are already stored, an error is sent, and
						// execute returns false.
						callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Registration Failed due to Network Connection Unavailability"));
						return false;
					}
				}
			}
		}catch(Exception er){
			er.printStackTrace();
			// Any failure in this block sends a JSON_EXCEPTION status.
			callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
		}
	
		// Every action that did not return earlier ends here with true, including unrecognised
		// names, so Cordova is never told an action was invalid.
		return true;
}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
