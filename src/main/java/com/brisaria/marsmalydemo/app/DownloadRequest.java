/*
 * Mutable description of one file download plus an optional database update to run after it.
 * Identity rests only on fileName and blobKey, so the queue treats two requests for the same file
 * and blob as one, even when dirName or the update differ.
 */
package com.brisaria.marsmalydemo.app;

import org.json.JSONObject;

/** A file to fetch by its blob key into dirName + fileName; equal for the same file and blob. */
public class DownloadRequest {

	private String fileName;
	private String dirName;
	private String blobKey;
	private String path;
	private String condition;
	private JSONObject jsonData;
	/**
	 * When true, DownloadService writes jsonData into tableName under condition after a successful
	 * download.
	 */
	private boolean updatable;
	private String tableName;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getDirName() { return dirName; }
	public void setDirName(String dirName) { this.dirName = dirName; }
	public String getBlobKey() { return blobKey; }
	public void setBlobKey(String blobKey) { this.blobKey = blobKey; }
	public void setPath(String path) { this.path = path; }
	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }
	public JSONObject getJsonData() { return jsonData; }
	public void setJsonData(JSONObject jsonData) { this.jsonData = jsonData; }
	public boolean isUpdatable() { return updatable; }
	public void setUpdatable(boolean updatable) { this.updatable = updatable; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DownloadRequest)) {
			return false;
		}
		DownloadRequest request = (DownloadRequest) other;
		// String.valueOf turns null into "null", so a null field never throws, and two requests
		// with null file names and equal blob keys compare equal.
		return String.valueOf(fileName).equals(String.valueOf(request.fileName))
				&& String.valueOf(blobKey).equals(String.valueOf(request.blobKey));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, which keeps equal requests' hash codes equal.
		return String.valueOf(fileName).hashCode() * 31 + String.valueOf(blobKey).hashCode();
	}
}
