/*
 * A single shared helper that runs tasks either on a lazily created cached thread pool or on the
 * main thread. Exceptions thrown while posting or submitting are silently dropped.
 */
package com.obvetro.mythcall.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ThreadManager {

	private final static ThreadManager instance = new ThreadManager();
	private ExecutorService executor;

	/**
	 * Synchronized so that concurrent first calls create only one pool.
	 */
	private synchronized void ensureExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
	}

	public void runOnUiThread(Runnable r) {
		// On the main thread, the task runs synchronously before this method returns. Otherwise it
		// is queued on a new Handler for the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			Handler h = newMainHandler();
			try {
				h.post(r);
			} catch (Exception e) {
			}
		}
	}

	public FutureTask<Boolean> submitForResult(Callable<Boolean> callable) {
		ensureExecutor();
		FutureTask<Boolean> result = null;
		// If the FutureTask constructor throws, for example for a null callable, null is returned.
		try {
			result = new FutureTask<Boolean>(callable);
			executor.submit(result);
		} catch (Exception e) {
		}
		return result;
	}

	public void execute(Runnable r) {
		ensureExecutor();
		try {
			executor.execute(r);
		} catch (Exception e) {
		}
	}

	private ThreadManager() {
	}

	private Handler newMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	public static ThreadManager getInstance() {
		return instance;
	}

	public void post(Runnable r) {
		runOnUiThread(r);
	}
}
