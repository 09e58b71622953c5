/*
 * Shares one ListingServer per test process behind class-level locks: start creates it on a free
 * port and rewrites the app's base URL, login calls start and then signs in, and stop shuts the
 * server down and clears it so the next start makes a new one.
 */
package com.lorranix.android;

import android.content.Context;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;

import listingserver.ListingServer;

/**
 * Test helper: runs the stand-in listing server (stubs/src/listingserver) in-process on a free port
 * and points the app at it through the app's own "base_url" setting.
 */
public final class StandInServer {
	private static ListingServer server;

	private StandInServer() {
	}

	/** Starts the stand-in (once) and points the app at it; returns its port. */
	public static synchronized int start(Context context) throws IOException {
		// Port 0 lets the system choose a free port; port() then reports the one chosen.
		if (server == null)
			server = ListingServer.start(0);
		String url = "http://127.0.0.1:" + server.port() + "/sa/rest/";
		ProjectUtil.updatePrefStringParam(context, "base_url", url);
		// The same URL goes to the stored preference and to the static DataProvider field.
		DataProvider._baseUrl = url;
		return server.port();
	}

	/**
	 * Starts the stand-in, opens the app's database (login caches its splash images there) and logs
	 * the app in as the data's user, marking it running as LoginShim does; returns the provider that
	 * logged in.
	 */
	public static SearchProvider login(Context context) throws IOException {
		start(context);
		DBhelper.instantiateDefaultInstance(context);
		SearchProvider sp = SearchProvider.getInstance(context);
		// A null result means the login failed; the provider's last error goes into the exception
		// message.
		if (sp.loginNew("5125550123", "1.0", "dev1", 800, 480) == null)
			throw new IllegalStateException("Login failed: " + DataProvider.getLastError());
		DataProvider.APPLICATION_STATE = "RUNNING";
		return sp;
	}

	/** The running stand-in, for tests that look at its state. */
	public static synchronized ListingServer server() {
		return server;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop();
		server = null;
	}
}
