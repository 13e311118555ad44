/*
 * exec lists the crash_reports folder and sorts it, reads error_report_url from the manifest
 * meta-data, and posts the files one at a time on a new background thread. After each post, the
 * listener gets the parsed reply (or null) and the file's path on the UI thread. setContext must
 * be called before exec, and the activity carries the callbacks to the UI thread. The task deletes
 * nothing; whatever happens to a posted file is the listener's job.
 */
package com.solrano.sqlt.task;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.solrano.game.cocos2dx.MessageExceptionHandler;
import com.solrano.sqlt.lexunframemessageback.bean.BaseJsonBean;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Posts each saved crash report to the error-report server, whose address is the manifest's
 * error_report_url, and tells the listener the server's reply for each file.
 */
public class ErrormsgTask {
	public interface OnPostErrorMessageOverListener {
		/** Called on the main thread; info is null when the post or its reply failed. */
		void onOver(BaseJsonBean info, String filepath);
	}

	private final Activity activity;
	/**
	 * Used by exec to find the report folder, the package manager and the meta-data, so it must be
	 * set first.
	 */
	private Context context;
	private Application app;
	private OnPostErrorMessageOverListener listener;

	public ErrormsgTask(Activity activity) {
		this.activity = activity;
	}

	public ErrormsgTask setContext(Context context) {
		this.context = context;
		return this;
	}

	public ErrormsgTask setApp(Application app) {
		this.app = app;
		return this;
	}

	public ErrormsgTask setListener(OnPostErrorMessageOverListener listener) {
		this.listener = listener;
		return this;
	}

	public void exec() {
		// listFiles gives null when the folder doesn't exist, as before any crash was saved, so
		// that case and an empty folder both end here.
		final File[] files = MessageExceptionHandler.getReportDir(context).listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		// Report names carry their time, so the oldest is posted first.
		Arrays.sort(files);
		final String url;
		try {
			// When the meta-data lacks the key, url is null; new URL then throws inside post, so
			// each file is reported with null.
			url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("error_report_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// One thread handles all the files in sorted order, so posts never overlap and the
		// callbacks are queued in the same order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (final File file : files) {
					// info and file are final for each pass of the loop, so every queued callback
					// sees its own pair.
					final BaseJsonBean info = post(url, file);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// listener is read when the callback runs, not at exec, so a listener
							// set after exec still receives the later results.
							if (listener != null) {
								listener.onOver(info, file.getAbsolutePath());
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends the whole file as the request body and expects JSON with an integer result field; a
	 * non-200 status, any I/O error, malformed JSON or a missing result field all give null.
	 */
	private static BaseJsonBean post(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Each file can wait up to 10 s to connect and up to 10 s on each read before it fails
			// with null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			try (OutputStream out = conn.getOutputStream()) {
				// The whole report is read into memory at once; an empty file is sent as an empty
				// body.
				out.write(Files.readAllBytes(file.toPath()));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				BaseJsonBean info = new BaseJsonBean();
				info.result = reply.getInt("result");
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every return path, including the non-200 return and the exception path.
				conn.disconnect();
			}
		}
	}
}
