/*
 * Collects crash diagnostics. Activities add breadcrumb lines to a static log through Log. When
 * this class is installed as the uncaught exception handler, it sends device and build details,
 * the stack trace and the numbered log to LogProvider, then passes the exception to the previous
 * handler. The kernel description is read from /proc/version once, in the constructor, so later
 * crashes reuse it.
 */
package com.lorranix.android;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lorranix.android.data.LogProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler _oldHandler;
	private final ConnectivityManager _connection;
	private final LogProvider 	_logger;
	/**
	 * Static, so entries from every activity collect here for the life of the process; the list
	 * only grows.
	 */
	private static List<String>	_crashLog = new ArrayList<String>();
	private final String _kernelversion;
	private final static int TRACE_DEPTH = 12;
	
	public CrashReporter(Thread.UncaughtExceptionHandler handler, ConnectivityManager manager) {
		_oldHandler = handler;
		_connection	= manager;
		_logger		= new LogProvider();
		_kernelversion	= getFormattedKernelVersion();
	}
	
	public static void Log(String in) {
		_crashLog.add(in);
	}
	
	/**
	 * The trace is logged before the log is flattened, so the report carries it twice: in the
	 * stack section and as the last log entry.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		
			Log("Exception uncaught, no recovery possible");
			Log(getStackTrace(e));
			String sys = getSystemInfo() + "\n\n";
			String stack = getStackTrace(e) + "\n\n";
			String log = getLog() + "\n\n";
			
			// Send to the log collector.
			_logger.LogCrashReport(sys, stack, log);
			
			// And let the system handle what it will from here on...
			_oldHandler.uncaughtException(t, e);
			// Once the earlier handler has run, it is made the default again for any later
			// uncaught exceptions.
			Thread.setDefaultUncaughtExceptionHandler(_oldHandler);
	}
	
	private String getSystemInfo() {
		StringBuilder sysinfo = new StringBuilder("device ");
		sysinfo.append(Build.DEVICE).append("\n");
		sysinfo.append("android sdk ").append(Build.VERSION.SDK).append("\n");
		sysinfo.append("firmware ").append(Build.VERSION.RELEASE).append(" ").append(Build.ID);
		sysinfo.append(" (").append(Build.DISPLAY).append(")\n");
		sysinfo.append("kernel ").append(_kernelversion).append("\n");
		sysinfo.append("connection ").append(getConnectionType()).append("\n");
		sysinfo.append("carrier ").append(Build.BRAND);
		return sysinfo.toString();
	}
	
	/**
	 * Returns the type name, a space and the subtype name, or an empty string when there is no
	 * active network or the lookup throws; a thrown error is also added to the crash log.
	 */
	private String getConnectionType() {

		StringBuilder rval = new StringBuilder();

		try {
			NetworkInfo ni = _connection.getActiveNetworkInfo();
			if ( ni != null) {
				rval.append(ni.getTypeName()).append(" ");
				rval.append(ni.getSubtypeName());
			}
		} catch (Exception e) {
			Log("Caught exception in reporter checking connection type " + getStackTrace(e));
		}
		return rval.toString();
	}
	
	public static String getStackTrace(Throwable aThrowable){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		
		aThrowable.printStackTrace(printWriter);
		
		return result.toString();
	}
	
	private String getLog() {
		
		StringBuilder flatlog = new StringBuilder();
		
		for (int i = 0; i < _crashLog.size(); i++) {
			// Entries are numbered from zero, e.g. "0: com.lorranix.android.SomeActivity".
			flatlog.append(i).append(": ").append(_crashLog.get(i)).append("\n");
		}
		
		return flatlog.toString();
	}
	
	private String getFormattedKernelVersion()
	{
		String procVersionStr;
		String s = "Unavailable";

		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}

			// Expects two words, then the release (group 1), a parenthesised user@host with the
			// host cut at its first dot (group 2), a parenthesised compiler note, a build tag
			// (group 3), an optional PREEMPT and the remainder (group 4).
			final String PROC_VERSION_REGEX =
					"\\w+\\s+"
				+	"\\w+\\s+"
				+	"([^\\s]+)\\s+"
				+	"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+"
				+	"\\([^)]+\\)\\s+"
				+	"([^\\s]+)\\s+"
				+	"(?:PREEMPT\\s+)?"
				+	"(.+)";

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
			} else if (m.groupCount() < 4) {
			} else {
				// The result spans three lines: the release, then user@host and the build tag,
				// then the remainder.
				s = (new StringBuilder(m.group(1)).append("\n")
	                    .append(m.group(2)).append(" ")
	                    .append(m.group(3)).append("\n")
	                    .append(m.group(4))).toString();
	
			}
		} catch (IOException e) {
		}
		// Stays "Unavailable" when the file cannot be read or its first line does not match the
		// pattern.
		return s;
	}

}
