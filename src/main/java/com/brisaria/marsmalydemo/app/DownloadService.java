/*
 * Runs one worker thread that drains a shared queue of DownloadRequest items. For each item it
 * fetches the blob from AppConfig.serverUrl into a .part file, renames that file into place, and
 * then may update a database row. Items are peeked, handled and only then removed, so
 * DownloadQueue.contains still sees the item in progress. Failures are logged and the item is
 * dropped, not retried. A separate thread posts the Pending saved forms through PostHelper.
 */
package com.brisaria.marsmalydemo.app;

import android.content.Context;
import android.os.Environment;

import com.brisaria.marsmalydemo.db.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the queued files from the app server in the background, and posts the saved forms
 * marked Send. A request stays in the queue until it has been handled.
 */
public class DownloadService {

	public static final Queue<DownloadRequest> queue = new ConcurrentLinkedQueue<DownloadRequest>();
	public static String currentUserId;
	public static String userNumber;

	private static final Logger logger = LoggerFactory.getLogger(DownloadService.class);
	private static final Set<String> downloaded = ConcurrentHashMap.newKeySet();
	/**
	 * Non-null while a worker runs; it is set and cleared only under the class lock, so at most
	 * one worker exists.
	 */
	private static Thread worker;

	public static boolean isDownloaded(String name) {
		return downloaded.contains(name);
	}

	/** Starts the background download of the queue unless it runs already. */
	static synchronized void startDownloads() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					DownloadRequest request;
					// The empty check and the clearing of worker happen under the same lock as
					// startDownloads, so an item enqueued just after the check cannot find worker
					// still set and be left without a thread.
					synchronized (DownloadService.class) {
						request = queue.peek();
						if (request == null) {
							worker = null;
							return;
						}
					}
					download(request);
					// Removed only after download returns, whether it succeeded or not; the item
					// is the head, so it is the first equal one that remove finds.
					queue.remove(request);
				}
			}
		}, "DownloadService");
		worker.start();
	}

	private static void download(DownloadRequest request) {
		try {
			File target = new File(request.getDirName().replaceFirst("^file:/*", "/"), request.getFileName());
			HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl + "blob?key="
					+ URLEncoder.encode(request.getBlobKey(), "UTF-8")).openConnection();
			// Any status other than 200, including other 2xx codes, skips the file without writing
			// anything.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.error("Blob " + request.getBlobKey() + ": HTTP " + connection.getResponseCode());
				connection.disconnect();
				return;
			}
			target.getParentFile().mkdirs();
			// Writing to a .part file and then renaming it means the final name never holds a
			// half-written download.
			File part = new File(target.getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			connection.disconnect();
			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}
			// Only the bare file name is recorded, so isDownloaded cannot tell apart the same name
			// in two folders.
			downloaded.add(request.getFileName());
			if (request.isUpdatable()) {
				Database.update(request.getTableName(), request.getJsonData(), request.getCondition());
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, so a null field or a database error lets the
			// worker go on; without that, the thread would end with worker still set.
			logger.error("Download of " + request.getFileName() + " failed", e);
		}
	}

	/** Starts the background downloads and posts the saved forms still Pending marked Send. */
	public void startBackgroundSync(Context context) {
		startDownloads();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only rows still Pending and marked Send are read; PostHelper.post sets status to
				// Success or Failed, so a row that has been posted is not picked up again.
				JSONArray forms = Database.readRecords("AppsJobs",
						"WHERE status = ? AND uploadChoice = ?", "Pending", "Send");
				for (int i = 0; i < forms.length(); i++) {
					try {
						// Posts run one after another on this thread, and each waits for its
						// response or timeout.
						new PostHelper().post(new DataInventoryXML().getDIM(forms.getJSONObject(i)));
					} catch (JSONException e) {
						logger.error("Saved form not posted", e);
					}
				}
			}
		}, "BackgroundSync").start();
	}

	/** Keeps the notification XML under the storage folder, in the current user's sub-folder. */
	public static void saveNotificationXml(String xml) throws IOException {
		// String.valueOf turns a null currentUserId into a folder named "null".
		File dir = new File(Environment.getExternalStorageDirectory(), String.valueOf(currentUserId));
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, "notification.xml"));
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.close();
	}
}
