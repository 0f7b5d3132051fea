package com.lannoria.sdk.ad;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the download directory on its own background thread. The directory is
 * taken when Download is called, so setDownloadDir only affects later downloads.
 * Callbacks run on the download thread, not the UI thread: callers post view work themselves.
 * The data is written to a temporary file first and renamed when complete, so a file under
 * fileName is always whole.
 */
public class FileDownload {

	public interface IFileDownloadCallback {
		/**
		 * @param ID     the id Download returned
		 * @param AllLen total length in bytes, -1 when the server does not say
		 * @param N      percent done, 0..100
		 */
		void onPercentage(int ID, long AllLen, int N);

		/**
		 * @param Percent percent done when the download stopped (0 when the length is unknown)
		 * @param err     the HTTP status for an answer other than 200, -1 for a connection, read or
		 *                write error
		 */
		void onFaild(int ID, float Percent, int err);

		void onComplete(int ID, String Url, String SavePath);
	}

	private static FileDownload sInstance;

	private String downloadDir;
	private int nextId = 0;

	public static synchronized FileDownload instance() {
		if (sInstance == null) {
			sInstance = new FileDownload();
		}
		return sInstance;
	}

	public synchronized void setDownloadDir(String dir) {
		this.downloadDir = dir;
	}

	/**
	 * Starts downloading url to downloadDir/fileName and returns the download's id, which every
	 * callback carries.
	 */
	public int Download(final String url, final IFileDownloadCallback callback, final String fileName) {
		final int id;
		final String dir;
		synchronized (this) {
			id = ++nextId;
			dir = downloadDir;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				download(id, url, dir, fileName, callback);
			}
		}, "FileDownload-" + id).start();
		return id;
	}

	private void download(int id, String url, String dir, String fileName, IFileDownloadCallback callback) {
		File file = new File(dir, fileName);
		File tmp = new File(dir, fileName + "." + id + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		long total = -1;
		long done = 0;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("cannot create " + parent);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				callback.onFaild(id, 0, code);
				return;
			}
			total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int percent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// 仅在百分比变化时回调
				if (total > 0) {
					int n = (int) (done * 100 / total);
					if (n != percent) {
						percent = n;
						callback.onPercentage(id, total, n);
					}
				}
			}
			out.close();
			out = null;
			if (total > 0 && done != total) {
				throw new IOException("short read: " + done + "/" + total);
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot rename " + tmp + " to " + file);
			}
		} catch (Exception e) {
			// IOException, or a url that is not http(s)
			e.printStackTrace();
			closeQuietly(out);
			out = null;
			tmp.delete();
			callback.onFaild(id, total > 0 ? done * 100f / total : 0, -1);
			return;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (total <= 0) {
			callback.onPercentage(id, done, 100);
		}
		callback.onComplete(id, url, file.getPath());
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
