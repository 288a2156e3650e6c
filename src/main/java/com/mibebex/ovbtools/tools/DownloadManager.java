/*
 * Turns download links from the web view into Android system downloads and tracks saved offline
 * files. Link parameters are read by FileUrlInfo: a MIME type and a file name make a link
 * downloadable, and an offline flag with an ID and validity marks it for keeping. downloadUrl
 * queues the request with the page cookie and registers a one-shot receiver that, on success,
 * stores the offline metadata under the file's absolute path in DataManager and reports the file
 * to the WebviewManager. The static methods list the offline directory, delete expired files and
 * return metadata for the remaining ones.
 */
package com.mibebex.ovbtools.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mibebex.ovbtools.WebviewManager;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DownloadManager {

	/**
	 * Subfolder of the public Downloads directory used for offline files.
	 */
	private static final String PATH_OFFLINE_DIRECTORY = "OVBTools_saved_files";
	private WebviewManager webManager;
	private Context context;

	public DownloadManager(WebviewManager webManager, Context context) {
		this.webManager = webManager;
		this.context = context;
	}

	public boolean canDownloadUrl(String url) {
		// Every "https" in the string is replaced before decoding; only the presence of query
		// parameters is tested here.
		url = url.replace("https", "http");
		try {
			url = URLDecoder.decode(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileUrlInfo fileUrl = new FileUrlInfo(url);
		// A link counts as downloadable when it carries a MIME type and one of the file name
		// parameters.
		return fileUrl.isValid();
	}

	private static String getDownloadDirectory(boolean isOffline) {
		if (isOffline)
			return Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ "/" + PATH_OFFLINE_DIRECTORY;
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

	}

	public boolean downloadUrl(String url, String cookie) {
		FileUrlInfo fileUrl = new FileUrlInfo(url);
		String downloadFileName;
		try {

			// Any decoding failure falls back to the full URL as the file name.
			downloadFileName = URLDecoder.decode(fileUrl.getDownloadFileName());
		} catch (Exception e1) {
			e1.printStackTrace();
			downloadFileName = url;
		}
		boolean isOffline = fileUrl.isOfflineFile();
		DataManager.OfflinePdfInfo dataToSave = null;
		String destDir = getDownloadDirectory(isOffline);

		File fd = new File(destDir);
		if (!fd.exists())
			fd.mkdirs();

		String offlineFileID;
		String offlineFileName;

		// Offline files with full info are stored under their ID
		if (isOffline) {

			Date offlineFileAvailability = fileUrl
					.getOfflineFileAvailability();
			offlineFileID = fileUrl.getOfflineFileID();
			offlineFileName = fileUrl.getOfflineFileName();

			// Without both an ID and a parsable validity, the file is saved under its download
			// name and no metadata is kept.
			if (offlineFileID == null || offlineFileAvailability == null)
				offlineFileID = downloadFileName;
			else {
				dataToSave = new DataManager.OfflinePdfInfo();
				dataToSave.setValidityDate(offlineFileAvailability);
				dataToSave.setFileID(offlineFileID);
				dataToSave.setFileName(offlineFileName);
				dataToSave.setShouldOpenFile(fileUrl.isShouldOpenOfflineFile());
			}
		} else
			offlineFileID = downloadFileName;

		String fileType = fileUrl.getDownloadFileType();

		try {
			android.app.DownloadManager manager = (android.app.DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);

			// Offline files with metadata are named by their ID; all others by the decoded
			// download name.
			File downloadFile = new File(destDir, offlineFileID);
			// IDs and names come from the link, so the destination is rejected unless it resolves
			// inside the target directory.
			if (!isInsideDirectory(fd, downloadFile))
				return false;
			android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url))
					.setMimeType(fileType).setTitle(offlineFileID)
					.addRequestHeader("Cookie", cookie)
					.setDestinationUri(Uri.fromFile(downloadFile));

			// Removes any earlier copy at the destination before the download is queued.
			downloadFile.delete();
			request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

			final long downloadID = manager.enqueue(request);

			FileDownloadReceiver downloadReceiver = new FileDownloadReceiver(
					downloadID, offlineFileID, fileType);
			// Only offline downloads carry metadata; dataToSave is still null when the ID or
			// validity was missing.
			if (isOffline)
				downloadReceiver.setOffline(dataToSave);
			// Each download registers its own receiver, which unregisters itself once its
			// completion is handled.
			context.registerReceiver(downloadReceiver, new IntentFilter(
					android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling shares no prefix: with base
	 * "/d/saved", "/d/saved/a.pdf" passes but "/d/saved2/a.pdf" fails.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Files with no stored metadata are left alone; those with no validity or one already passed
	 * are deleted from disk.
	 */
	public static void deleteExpiredOfflineFiles() {

		String destDir = getDownloadDirectory(true);
		File fd = new File(destDir);
		if (!fd.exists())
			fd.mkdirs();

		File[] files = fd.listFiles();
		Date today = new Date();
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {

			// Lookups use the absolute path, matching the key that the download receiver stores.
			DataManager.OfflinePdfInfo info = DataManager.getInstance()
					.getOfflinePdfInfo(files[i].getAbsolutePath());
			if (info == null)
				continue;
			Date validity = info.getValidityDate();
			if (validity == null)
				files[i].delete();
			else if (validity.before(today))
				files[i].delete();

		}

	}

	/**
	 * Expired files are purged first, so the list only has files that remain and have stored
	 * metadata.
	 */
	public static List<DataManager.OfflinePdfInfo> getOfflineFiles() {
		deleteExpiredOfflineFiles();
		String destDir = getDownloadDirectory(true);
		File fd = new File(destDir);
		if (!fd.exists())
			fd.mkdirs();

		File[] files = fd.listFiles();

		List<DataManager.OfflinePdfInfo> offlineFiles = new ArrayList<DataManager.OfflinePdfInfo>();

		for (int i = 0; files != null && i < files.length; i++) {
			DataManager.OfflinePdfInfo info = DataManager.getInstance()
					.getOfflinePdfInfo(files[i].getAbsolutePath());

			if (info == null)
				continue;

			offlineFiles.add(info);
		}

		return offlineFiles;
	}

	/**
	 * Reads download details from query parameters of a link.
	 */
	private static class FileUrlInfo {
		private String url;
		Uri uri;

		public FileUrlInfo(String url) {
			this.url = url;
			uri = Uri.parse(url);
		}

		/**
		 * Parses "validity" as yyyy.MM.dd at midnight. A date already past, including today's,
		 * becomes the current time plus one day, so a file marked valid for today is kept until
		 * this time tomorrow.
		 */
		public Date getOfflineFileAvailability() {
			String availability = uri.getQueryParameter("validity");
			Date availabilityDate;
			try {

				SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
				availabilityDate = df.parse(availability);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			Date today = new Date();
			if (availabilityDate.before(today)) {
				Calendar cal = GregorianCalendar.getInstance();
				cal.add(Calendar.DATE, 1);

				availabilityDate = cal.getTime();
			}

			return availabilityDate;
		}

		public String getOfflineFileID() {
			return uri.getQueryParameter("id");
		}

		public String getOfflineFileName() {
			return uri.getQueryParameter("name");
		}

		/**
		 * Both "yes" and "yesNoOpen" mark an offline file; isShouldOpenOfflineFile tells them
		 * apart.
		 */
		public boolean isOfflineFile() {
			String offlineParam = uri.getQueryParameter("offline");
			boolean offline = "yes".equals(offlineParam)
					|| "yesNoOpen".equals(offlineParam);
			return offline;
		}

		public boolean isShouldOpenOfflineFile() {
			String shouldOpenParam = uri.getQueryParameter("offline");
			return "yes".equals(shouldOpenParam);

		}

		/**
		 * Prefers "downloadfilename", then "downloadfile", then "name"; null when none is present.
		 */
		public String getDownloadFileName() {

			String name = uri.getQueryParameter("downloadfilename");
			if (name != null)
				return name;
			name = uri.getQueryParameter("downloadfile");
			if (name != null)
				return name;
			return uri.getQueryParameter("name");
		}

		public String getDownloadFileType() {
			String type = null;
			try {
				type = uri.getQueryParameter("downloadfilemime");

			} catch (Exception e) {
			}

			return type;
		}

		/**
		 * Both a MIME type and a file name are required.
		 */
		public boolean isValid() {
			return getDownloadFileType() != null && getDownloadFileName() != null;
		}
	}

	/**
	 * Tracks one queued download and, when it finishes, saves offline metadata and notifies the
	 * web view.
	 */
	private class FileDownloadReceiver extends BroadcastReceiver {
		private long downloadID;
		private String fileName;
		private String fileType;
		private boolean isOfflineFile;
		private DataManager.OfflinePdfInfo offlinePdfInfo;

		public FileDownloadReceiver(long downloadID, String fileName,
				String fileType) {
			this.downloadID = downloadID;
			this.fileName = fileName;
			this.fileType = fileType;
		}
		public void setOffline(DataManager.OfflinePdfInfo offlinePdfInfo) {
			this.isOfflineFile = true;
			this.offlinePdfInfo = offlinePdfInfo;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the completion of this receiver's own download
			if (intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadID)
				return;
			// Check status

			android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
			query.setFilterById(downloadID);
			Log.d("web", "Handling data");

			Cursor c = ((android.app.DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);

			if (c.moveToFirst()) {
				Log.d("web",
						"Download ID: "
								+ downloadID
								+ " / "
								+ c.getInt(c
										.getColumnIndex(android.app.DownloadManager.COLUMN_ID)));
				Log.d("web",
						"Download Status: "
								+ c.getInt(c
										.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)));

				int columnIndex = c
						.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS);
				// Only a successful status saves metadata and notifies; a failure logs its reason;
				// other statuses do nothing.
				if (c.getInt(columnIndex) == android.app.DownloadManager.STATUS_SUCCESSFUL) {
					String uriString = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
					if (!TextUtils.isEmpty(uriString)) {
						// The content URI is turned into an absolute file path so it matches the
						// keys later looked up by file listing.
						File file = new File(Uri.parse(uriString).getPath());
						uriString = file.getAbsolutePath();
					}
					Log.d("web", "Download filepath: "
							+ uriString);

					// The metadata gets its path only now, after the download manager has reported
					// where the file landed.
					if (isOfflineFile && offlinePdfInfo != null) {
						offlinePdfInfo.setFilePath(uriString);
						DataManager.getInstance().setOfflinePdfInfo(offlinePdfInfo);
					}
					if (webManager != null)
						webManager.onFileDownloaded(uriString, fileType, isOfflineFile);
				} else if (c.getInt(columnIndex) == android.app.DownloadManager.STATUS_FAILED) {

					Log.d("web",
							"Reason: "
									+ c.getInt(c
											.getColumnIndex(android.app.DownloadManager.COLUMN_REASON)));

				}
			}
			// Cleanup runs for any status once the matching ID arrives, so each receiver handles
			// one completion only.
			c.close();
			context.unregisterReceiver(this);
		}

	}

}
