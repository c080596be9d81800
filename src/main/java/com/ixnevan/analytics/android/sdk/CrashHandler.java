/*
 * Saves the stack trace of an uncaught exception as a UTF-8 text file named by the current
 * millisecond time, then passes the exception to the handler that was installed before. At a later
 * start the saved files are read on the main thread, each is sent as a crash record, and each is
 * then deleted. init must run first, because both paths use the folder it sets.
 */
package com.ixnevan.analytics.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

/**
 * Keeps the stack trace of an uncaught exception in the app's private storage, then hands the
 * exception on to the handler that was there before. At the next start each kept report becomes a
 * crash record.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private File mReportDir;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Application application) {
		mReportDir = new File(application.getFilesDir(), "crashreports");
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skips a repeated init; otherwise this handler would be stored as its own predecessor and
		// would call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving is only printed, so the previous handler is still called.
		try {
			StringWriter report = new StringWriter();
			ex.printStackTrace(new PrintWriter(report));
			mReportDir.mkdirs();
			Files.write(new File(mReportDir, System.currentTimeMillis() + ".txt").toPath(), report.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Called while IxneVanAPI is still being built, so the reports are handed on from the main
	 * thread once init has returned.
	 */
	public void sendPreviousReportsToServer() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// listFiles gives null when the folder does not exist yet, so the loop then makes
				// no pass.
				File[] reports = mReportDir.listFiles();
				for (int i = 0; reports != null && i < reports.length; i++) {
					try {
						IxneVanPrivate.trackAppViewCrashLog(new String(Files.readAllBytes(reports[i].toPath()), "UTF-8"));
						// A file is deleted only after its record has been handed on, so a file
						// whose read fails stays for a later start.
						reports[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
