package com.obvetro.mythcall;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

import com.obvetro.mythcall.utils.AppPreferences;

import server.Server;

/**
 * The server stand-in on a free loopback port, started once per test sandbox, with the app pointed
 * at it. Call {@link #get()} before the app's API client class loads (e.g. first thing in @Before).
 */
public final class TestServer {

	private static Server server;

	private TestServer() {
	}

	public static synchronized Server get() {
		if (server == null) {
			try {
				server = Server.start(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("mythcall.server", server.baseUrl());
		}
		// CrashHandler ends the process on an uncaught exception; a test reports it instead.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The preferences singleton outlives a test: read this test's application's preferences.
		try {
			Field instance = AppPreferences.class.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}
}
