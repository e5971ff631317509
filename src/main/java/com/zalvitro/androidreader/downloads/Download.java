/*
 * Persisted state of one edition download, filled in by Gson from the DownloadManager store.
 * DownloadManager sets the system download id when it enqueues the download and sets the finished
 * flag when the download completes.
 */
package com.zalvitro.androidreader.downloads;

import java.util.List;

public class Download {

	private long editionId;
	private String url;
	private String filePath;
	private boolean finished;
	private long downloadId;
	private List<String> categories;

	long getEditionId() {
		return editionId;
	}

	String getUrl() {
		return url;
	}

	String getFilePath() {
		return filePath;
	}

	boolean isFinished() {
		return finished;
	}

	void setFinished(boolean finished) {
		this.finished = finished;
	}

	long getDownloadId() {
		return downloadId;
	}

	void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}
}
