/*
 * Writes each uncaught exception's trace into crash_reports under the app's files folder, one file
 * per crash named by its time in milliseconds, and then passes the exception to the earlier
 * default handler. getInstance builds the single instance on its first call and replaces its
 * Context on every call. The earlier handler is whichever one was the default when that first call
 * ran.
 */
package com.solrano.game.cocos2dx;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Saves an uncaught exception's stack trace as a report file, then hands the exception on to
 * the handler that was the default before, so the app still dies as it would.
 */
public class MessageExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static MessageExceptionHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private MessageExceptionHandler() {
		// The constructor runs only at the first getInstance, so the handler captured here never
		// changes later.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized MessageExceptionHandler getInstance(Context context) {
		if (instance == null) {
			instance = new MessageExceptionHandler();
		}
		// The Context is replaced on every call, so reports go under the files folder of the
		// latest caller.
		instance.context = context;
		return instance;
	}

	/** The folder of saved reports, which ErrormsgTask posts at the next start. */
	public static File getReportDir(Context context) {
		return new File(context.getFilesDir(), "crash_reports");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		File dir = getReportDir(context);
		// mkdirs returns false when the folder already exists; if it can't be made, the write
		// below fails with an IOException, which is only printed.
		dir.mkdirs();
		// The millisecond count makes the names sort by time, which ErrormsgTask relies on when it
		// sorts before posting.
		File report = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
		try (FileOutputStream out = new FileOutputStream(report)) {
			out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The exception is passed on after the report is written, so the usual crash handling
		// still follows; with no earlier handler, the method just returns.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
