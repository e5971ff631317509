/*
 * Keeps the list of edition downloads, loads and saves it through the DataStore as a JSON list,
 * and hands unfinished downloads to the system download service. register must come before
 * resumeDownloads, which reads the context. start loads the list and stop saves it.
 * DownloadNotifier's receiver passes the system download id to markFinished, which matches it
 * against the id that resumeDownloads stored, marks that entry and saves at once.
 */
package com.zalvitro.androidreader.downloads;

import android.app.DownloadManager.Request;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.Reader;

import utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadManager {

	public static final DownloadManager INSTANCE = new DownloadManager();

	private static final String STORE_NAME = "downloads";
	private static final Gson gson = new Gson();

	private Context context;
	private List<Download> downloads = new ArrayList<Download>();
	// Edition ids already enqueued in this process run; not persisted.
	private final Set<Long> handedOver = new HashSet<Long>();

	private DownloadManager() {
	}

	public void register(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void start() {
		try {
			// A missing store gives an empty list; any other read error is logged and keeps the
			// list already in memory.
			List<Download> loaded = gson.fromJson(Reader.getDataStore().load(STORE_NAME), new TypeToken<List<Download>>() {}.getType());
			downloads = loaded != null ? loaded : new ArrayList<Download>();
		} catch (FileNotFoundException e) {
			downloads = new ArrayList<Download>();
		} catch (IOException e) {
			Logger.error("DownloadManager", "Failed to load downloads: " + e);
		}
	}

	public synchronized void stop() {
		save();
	}

	private void save() {
		try {
			Reader.getDataStore().save(gson.toJson(downloads), STORE_NAME);
		} catch (IOException e) {
			Logger.error("DownloadManager", "Failed to save downloads: " + e);
		}
	}

	public synchronized boolean hasDownload(long editionId) {
		return getDownload(editionId) != null;
	}

	public synchronized Download getDownload(long editionId) {
		for (Download download : downloads) {
			// Linear search that returns the first entry for the edition, so later duplicates of
			// the same edition id are never found here.
			if (download.getEditionId() == editionId) return download;
		}
		return null;
	}

	public synchronized void resumeDownloads() {
		android.app.DownloadManager system = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		boolean enqueued = false;
		for (Download download : downloads) {
			// Skips finished entries, entries with no url and editions already enqueued in this
			// run, so a second call does not enqueue twice. After a restart, an unfinished entry
			// is enqueued again.
			if (download.isFinished() || download.getUrl() == null || handedOver.contains(download.getEditionId())) continue;
			Request request = new Request(Uri.parse(download.getUrl()));
			if (download.getFilePath() != null) {
				// Without a stored path the system service chooses where the file goes, and
				// getFileUri then returns null for that edition.
				request.setDestinationUri(Uri.fromFile(new File(download.getFilePath())));
			}
			download.setDownloadId(system.enqueue(request));
			handedOver.add(download.getEditionId());
			enqueued = true;
		}
		// Save now so the download id is known if the completion arrives after a restart.
		if (enqueued) save();
	}

	public synchronized String getFileUri(long editionId) {
		Download download = getDownload(editionId);
		if (download == null || download.getFilePath() == null) return null;
		return Uri.fromFile(new File(download.getFilePath())).toString();
	}

	synchronized Download markFinished(long downloadId) {
		for (Download download : downloads) {
			// Only the first entry with a matching id is marked; an unknown id returns null
			// without saving.
			if (download.getDownloadId() == downloadId) {
				download.setFinished(true);
				save();
				return download;
			}
		}
		return null;
	}
}
