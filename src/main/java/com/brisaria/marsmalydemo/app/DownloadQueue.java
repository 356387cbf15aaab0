/*
 * Static front for DownloadService.queue; contains relies on DownloadRequest.equals, and enqueue
 * starts a worker only when none is running.
 */
package com.brisaria.marsmalydemo.app;

/** The download queue: what is enqueued is fetched in the background by DownloadService. */
public class DownloadQueue {

	public static boolean contains(DownloadRequest request) {
		return DownloadService.queue.contains(request);
	}

	public static void enqueue(DownloadRequest request) {
		DownloadService.queue.add(request);
		DownloadService.startDownloads();
	}
}
