package com.obvetro.mythcall.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's one logger. Messages go to android.util.Log when the log level allows them (1 errors,
 * 3 also info, 4 and up everything, as csipsimple's Log). Once startLogging() has run they are
 * also appended to a daily file in logDir, which the settings and about screens mail out.
 */
public class AppLogger {

	/** Shared monitor for work that must not run twice at once (the update-check dialog). */
	public static final Object LOCK = new Object();
	/** Error reporting switch (KEY_SHOW_SEND_ERROR); callers start file logging while it is on. */
	public static boolean defaultEnabled = false;
	/** True once startLogging() has set up logDir. */
	public static boolean running = false;
	/** Directory of the log files, empty until startLogging(). */
	public static String logDir = "";

	private static int logLevel = 1;
	private static AppLogger instance;
	private final Context context;

	private AppLogger(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AppLogger getInstance(Context context) {
		if (instance == null) {
			instance = new AppLogger(context);
		}
		return instance;
	}

	/** Creates the "log" folder under the app's files dir and sends later messages there too. */
	public void startLogging() {
		File dir = new File(context.getFilesDir(), FileStore.logDirName);
		dir.mkdirs();
		logDir = dir.getAbsolutePath();
		running = true;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void error(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable t) {
		write(1, Log.ERROR, tag, msg, t);
	}

	/** A caught failure worth reporting: logged as an error with its stack trace. */
	public static void report(String tag, String msg, Throwable t) {
		error(tag, msg, t);
	}

	public static void info(String tag, String msg) {
		write(3, Log.INFO, tag, msg, null);
	}

	public static void log(String tag, String msg) {
		write(4, Log.DEBUG, tag, msg, null);
	}

	public static void log(String msg) {
		log("other", msg);
	}

	/** True when regex matches somewhere in text. */
	public static boolean containsPattern(String regex, String text) {
		return Pattern.compile(regex).matcher(text).find();
	}

	/** Whole days from start to end (negative when end is earlier). */
	public static int daysBetween(Date start, Date end) {
		return (int) ((end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000));
	}

	private static void write(int level, int priority, String tag, String msg, Throwable t) {
		if (logLevel < level) {
			return;
		}
		String text = t == null ? msg : msg + '\n' + Log.getStackTraceString(t);
		Log.println(priority, tag, text);
		if (!running) {
			return;
		}
		Date now = new Date();
		synchronized (AppLogger.class) {
			File file = new File(logDir, "log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now) + ".txt");
			try {
				FileWriter writer = new FileWriter(file, true);
				try {
					writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(now) + " " + tag + ": " + text + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				Log.e("AppLogger", "log file not written", e);
			}
		}
	}
}
