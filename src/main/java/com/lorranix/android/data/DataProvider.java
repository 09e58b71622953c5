/*
 * Builds request URLs from the base URL, caller-supplied pieces and shared query parameters,
 * fetches them over HTTP, and returns the replies as Simple XML Response objects, DOM Documents,
 * text lines or image bytes. The base URL, cookie, session id, last error message and last status
 * code are static, so every instance shares them and each request overwrites them.
 * initDataProvider must run before any URL builder, because each builder starts a StringBuilder
 * from _baseUrl. After a null or error result, callers read getLastError and getLastStatusCode;
 * the request methods clear both before trying.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * base data provider.
 */
public class DataProvider {
	
	// Our base URL
	public static String _baseUrl = null;
	/**
	 * lastSelectedBrand falls back to _brandConfig while no brand has been selected.
	 */
	protected static BrandingInformation _brandConfig,_lastSelectedBrand,_homeBrand;
	/**
	 * Replaced by the Set-Cookie header after each successful connection, so it can become null;
	 * senders then send an empty string.
	 */
	public static String cookie = "";
	public static String APPLICATION_STATE = null;
	public static String SECURE_LOGIN_SESSION_ID = "";
	private static final String TAG = DataProvider.class.getSimpleName();
	public static String _applicationCode = "FOR_SALE";
	/**
	 * An empty string means no error; request methods reset this and _lastStatusCode at the start
	 * of each attempt.
	 */
	protected static String _lastErrorMsg = "";
	protected static String _lastStatusCode = "";
	
	/**
	 * getServerResponseNew fills this only while it is null or empty; reExecute replaces it when
	 * the server reports a different id.
	 */
	public static String _jsessionid;
	
	public static Image splashImage;
	
	/**
	 * When not blank, this is appended as "&" plus its value by getServerResponseNew(Object...)
	 * and getServerResponse(StringBuilder), but not by cacheServerURL.
	 */
	public static String SERVER_PARAMS ="";
	
	/**
	 * Prefers the stored preference, then the string resource, and saves the resource value so
	 * later launches read it from preferences. Once _baseUrl is set, this does nothing.
	 */
	protected static void initDataProvider(Context c) {
		if (_baseUrl == null) {
			_baseUrl = ProjectUtil.readPrefStringParam(c, "base_url");
			if (_baseUrl == null) {
				_baseUrl = c.getString(R.string.base_url);
				ProjectUtil.updatePrefStringParam(c, "base_url", _baseUrl);
			}
		}
	}
	
	public static final String SESSION_EXPIRE = "Invalid Session!";
	
	/**
	 * Joins the node values of the direct children in order, so text children "ab" and "c" give
	 * "abc". A node without children gives "", and a null node gives null.
	 */
	protected static String getNodeValue(Node n) {
		String rval = null;

		if (n == null) {
			rval = null;
		} else {
			NodeList children = n.getChildNodes();
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < children.getLength(); i++) {
				sb.append(children.item(i).getNodeValue());
			}

			rval = sb.toString();
		}

		return rval;
	}

	public static String getLastError() {
		return _lastErrorMsg;
	}

	public static void clearError() {
		_lastErrorMsg = "";
		_lastStatusCode = "";
	}

	public static String getLastStatusCode() {
		return _lastStatusCode;
	}

	/**
	 * Static field, so the new code applies to requests from every instance.
	 */
	public void setApplication(String appcode) {
		_applicationCode = appcode;
	}

	public BrandingInformation getBrandConfig() {
		return _brandConfig;
	}

	public void overrideBrandConfig(BrandingInformation bd) {
		_brandConfig = bd;
	}

	public void setSelectedBrand(BrandingInformation bd) {
		_lastSelectedBrand = bd;
	}

	public BrandingInformation lastSelectedBrand() {
		return _lastSelectedBrand == null ? _brandConfig : _lastSelectedBrand;
	}

	public static String getBaseURL() {
		return _baseUrl;
	}

	/**
	 * Example: pieces "search?zip=", "12345" with code FOR_SALE give base +
	 * "search?zip=12345&applicationType=FOR_SALE&" + SERVER_PARAMS + "&schemaVersion=" + schema
	 * version.
	 */
	protected Response getServerResponseNew(Object... pieces) {
		StringBuilder url = new StringBuilder(_baseUrl);

		for (Object current : pieces) {
			url.append(current);
		}

		if (_applicationCode != null && _applicationCode.trim().length() > 0) {
			url.append("&applicationType=").append(_applicationCode);
			
		}

		if (SERVER_PARAMS != null && SERVER_PARAMS.trim().length() > 0) {
			url.append("&").append(SERVER_PARAMS);
		}
		url.append("&schemaVersion=").append(ProjectUtil.SCHEMA_VERSION);
		return getServerResponseNew(url);
	}

	protected Response getServerResponseNew(StringBuilder url) {
		InputStream serverResponse = null;
		HttpURLConnection con = null;

		try {
			// Drop everything from the dash on in the zipcode if it exists
			int index = url.indexOf("zip=");
			// Cuts a ZIP+4 value to five digits, for example "zip=12345-6789&..." becomes
			// "zip=12345&...". The value ends at the next "&", and a match at position 0 is
			// ignored.
			if (index > 0) {
				index += "zip=".length();
				int endindex = url.indexOf("&", index);
				String zip = url.substring(index, endindex);
				if (zip.contains("-")) {
					url.replace(index, endindex, zip.substring(0, zip.indexOf('-')));
				}
			}

			String encurl = ProjectUtil.encode(url.toString());
			CrashReporter.Log(encurl);
			
			Log.i("URL",encurl);			
			URL target = new URL(encurl);
			
			// Up to three attempts. The loop stops at the first attempt that yields a stream; an
			// IOException records the network message and moves on to the next attempt.
			for (int i = 0; i < 3; i++) { // try three times
				_lastErrorMsg = "";
				_lastStatusCode = "";
				try {
					con = (HttpURLConnection) target.openConnection();
					con.addRequestProperty("Accept-Encoding", "gzip");
					con.setRequestProperty("Cookie",(cookie!=null?cookie:""));
					con.connect();
					serverResponse = con.getInputStream();
					cookie = con.getHeaderField("Set-Cookie");
					Log.i("URL Cookie",cookie!=null?cookie:" ");
					// Gzip is requested above, so a gzip-encoded body is wrapped here before
					// parsing.
					if ("gzip".equals(con.getContentEncoding())) {
						serverResponse = new GZIPInputStream(serverResponse);
					}
						if (serverResponse != null) {
							break;
						}
				} catch (IOException e) {
					_lastErrorMsg = "Network Connection failed.";
				
				}
			}
			
			// Reads the header from the last connection opened, whether or not it succeeded.
			if ((_jsessionid == null || _jsessionid.length() == 0) && con != null) {
				_jsessionid = con.getHeaderField("jsessionid");

			}
			
			
			// If all three attempts failed, the method skips parsing and returns null with the
			// network error still set.
			if (serverResponse != null) {
				Serializer serializer = new Persister();
				try {
					Response response = serializer.read(Response.class, serverResponse);
					response.setDataType((_applicationCode != null && _applicationCode.trim().length() > 0) ? _applicationCode : "");
					// The result is ignored. A Response carrying an error is still returned, and
					// its message and status code are left in the static fields for the caller to
					// check.
					checkServerError(response);
					return response;
				} catch (Exception e) {
					Log.e("DataProvider", e.getMessage(), e);
					_lastErrorMsg = "Sorry, I am having some trouble understanding the server response. Please try again.";
				}
			}
		} catch (MalformedURLException e) {
			Log.e("DataProvider", e.getMessage(), e);
			_lastErrorMsg = "Malformed URL.";
		} finally {
			// Runs on every path, closing the stream and disconnecting even after a successful
			// return.
			if (serverResponse != null)
				try {
					serverResponse.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (con != null)
				con.disconnect();
		}
		return null;
	}

	/**
	 * Requests an already complete URL (no base URL is added) up to three times and discards the
	 * body. It returns true only when a jsessionid header differs from the stored id, which it
	 * then stores.
	 */
	protected boolean reExecute(String url) {

		InputStream serverResponse = null;
		String newSessionId = null;

		String encurl = ProjectUtil.encode(url);
		CrashReporter.Log("Re Executing URL:" + encurl);
		Log.i(TAG, "Reexecuted Server action");
		Log.i(TAG, "URL: " + encurl);

		// The finally block closes each stream before the loop breaks, so only headers are used.
		for (int i = 0; i < 3; i++) {
			try {
				_lastErrorMsg = "";
				_lastStatusCode = "";
				URL target = new URL(encurl);
				URLConnection con = target.openConnection();
				con.setRequestProperty("Cookie",(cookie!=null?cookie:""));
				con.connect();
				serverResponse = con.getInputStream();
				newSessionId = con.getHeaderField("jsessionid");
				cookie = con.getHeaderField("Set-Cookie");
				Log.i("URL Cookie",cookie!=null?cookie:"");
				if (serverResponse != null) {
					break;
				}

			} catch (MalformedURLException e) {
				_lastErrorMsg = "Malformed URL.";
				Log.e("DataProvider", e.getMessage(), e);
			} catch (IOException e) {
				_lastErrorMsg = "Network Connection failed.";
				Log.e("DataProvider", e.getMessage(), e);
				continue;
			} finally {
				if (serverResponse != null)
					try {
						serverResponse.close();
					} catch (IOException e) {
						Log.e(TAG, "Exception in closing server connection");
					}
			}
		}
		// True only when the server sent a jsessionid that differs, ignoring case, from the stored
		// one. A missing header, or no attempt that connects, gives null and therefore false, and
		// the stored id is left unchanged.
		boolean reExecuted = (newSessionId != null && !newSessionId.equalsIgnoreCase(_jsessionid)) ? true : false;

		if (reExecuted) {
			_jsessionid = newSessionId;
		}
		return reExecuted;
	}

	public static BrandingInformation getHomeBrand() {
		return _homeBrand;
	}

	/**
	 * Builds the same URL as getServerResponseNew but without SERVER_PARAMS or ZIP trimming, and
	 * passes it to ServerCache under the given key.
	 */
	protected boolean cacheServerURL(String key, Object... pieces) {
		StringBuilder url = new StringBuilder(_baseUrl);

		for (Object current : pieces) {
			url.append(current);
		}

		if (_applicationCode != null && _applicationCode.trim().length() > 0) {
			url.append("&applicationType=").append(_applicationCode);
		}
		url.append("&schemaVersion=").append(ProjectUtil.SCHEMA_VERSION);
		return ServerCache.cacheServerURL(key, url.toString());
	}

	/**
	 * SERVER_PARAMS is not added here, because getServerResponse(StringBuilder) appends it after
	 * trimming the ZIP code.
	 */
	public Document getServerResponse(Object... pieces) {
		StringBuilder url = new StringBuilder(_baseUrl);

		for (Object current : pieces) {
			url.append(current);
		}

		if (_applicationCode != null && _applicationCode.trim().length() > 0) {
			url.append("&applicationType=").append(_applicationCode);
		}

		url.append("&schemaVersion=").append(ProjectUtil.SCHEMA_VERSION);

		return getServerResponse(url);
	}

	protected Document getServerResponse(StringBuilder url) {
		Document rval = null;
		String errStr = null;
		try {
			_lastErrorMsg = "";
			_lastStatusCode = "";

			// Drop everything from the dash on in the zipcode if it exists
			int index = url.indexOf("zip=");
			if (index > 0) {
				index += "zip=".length();
				int endindex = url.indexOf("&", index);
				String zip = url.substring(index, endindex);
				if (zip.contains("-")) {
					url.replace(index, endindex, zip.substring(0, zip.indexOf('-')));
				}
			}

			if (SERVER_PARAMS != null && SERVER_PARAMS.trim().length() > 0) {
				url.append("&").append(SERVER_PARAMS);
			}

			String encurl = ProjectUtil.encode(url.toString());
			CrashReporter.Log(encurl);
			
			Log.i("URL",encurl);			
			URL target = new URL(encurl);
			// The Document comes from ServerCache rather than from a direct connection.
			rval = ServerCache.getServerResponse(target);

			// True means no errorMessage element was found. If either error field is non-empty at
			// this point, null is returned and branding parsing is skipped.
			if (checkServerResponse(rval)) {
				if ((_lastErrorMsg != null && _lastErrorMsg.length() >= 1) || (_lastStatusCode != null && _lastStatusCode.length() >= 1)) {
					return null;
				}
				_serverParser.parseBrandingInfo(rval);
			} else {
				rval = null;
			}
		
		} catch (Exception e) {
			rval = null;
			CrashReporter.Log("exception in getServerResponse: " + CrashReporter.getStackTrace(e));
			Log.e("DataProvider", e.getMessage(), e);
			errStr = "Sorry, I am having some trouble. Please try Again.";
			if (errStr != null && errStr.length() > 0)
				_lastErrorMsg = errStr;
		}
		return rval;
	}

	/**
	 * Takes a path relative to the base URL and encodes only that path. It splits the body on '\n'
	 * and keeps the text after the last newline, so "a\nb\n" gives {"a", "b", ""}. Any failure is
	 * logged and returns null.
	 */
	protected String[] getNewlineDelimited(String url) {
		String[] rval = null;

		try {
			String encurl = ProjectUtil.encode(url);
			CrashReporter.Log(encurl);
			URL target = new URL(_baseUrl + encurl);
			URLConnection con = target.openConnection();
			con.addRequestProperty("Accept-Encoding", "gzip");
			con.connect();
			InputStream serverResponse = con.getInputStream();
			if ("gzip".equals(con.getContentEncoding())) {
				serverResponse = new GZIPInputStream(serverResponse);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(serverResponse, bos);

			String in = bos.toString();
			List<String> v = new ArrayList<String>();
			while (in.indexOf('\n') >= 0) {
				v.add(in.substring(0, in.indexOf('\n')));
				in = in.substring(in.indexOf('\n') + 1);
			}

			v.add(in);
			rval = new String[v.size()];

			for (int i = 0; i < v.size(); i++) {
				rval[i] = v.get(i);
			}
		} catch (Exception e) {
			CrashReporter.Log("Could not get stuff from " + url + CrashReporter.getStackTrace(e));
		}

		return rval;
	}

	/**
	 * The 4096-byte chunk size used by copy and by the buffered streams in downloadBitmapBytes.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	/**
	 * Copy bytes from an <code>InputStream</code> to an
	 * <code>OutputStream</code>.
	 * 
	 * @param in
	 *            the <code>InputStream</code> to read from
	 * @param out
	 *            the <code>OutputStream</code> to write to
	 * @throws IOException
	 *             In case of an I/O problem
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until read returns -1, writing only the count actually read each time, since a
		// read may fill the buffer partly.
		byte[] b = new byte[DEFAULT_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Skips null entries and logs a failed close without stopping, so one bad stream does not
	 * leave the rest open.
	 */
	private static void closeQuietly(Closeable... streams) {
		if (streams != null) {

			// Lets close all the streams in the array quietly
			for (Closeable s : streams) {
				if (s != null) {
					try {
						s.close();
					} catch (IOException ioe) {
						CrashReporter.Log("Could not close stream");
					}
				}
			}
		}
	}

	/**
	 * Takes a complete URL, buffers the whole body in memory and returns it. A null or empty URL,
	 * any exception or running out of memory gives null. The logged size is 0 when there is no
	 * data.
	 */
	public static byte[] downloadBitmapBytes(String url) {
		byte[] rval = null;
		Log.i("Image Download", "URL: " + url);
		long startTime = System.currentTimeMillis();
		if (url != null && url.length() > 0) {
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				URL target = new URL(url);
				URLConnection con = target.openConnection();
				con.setConnectTimeout(SERVER_TIME_OUT);
				con.setReadTimeout(SERVER_TIME_OUT);
				inStream = new BufferedInputStream(con.getInputStream(), DEFAULT_BUFFER_SIZE);
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				outStream = new BufferedOutputStream(dataStream, DEFAULT_BUFFER_SIZE);
				copy(inStream, outStream);
				// The BufferedOutputStream can hold up to 4096 bytes; without this flush,
				// toByteArray could miss the tail.
				outStream.flush();
				rval = dataStream.toByteArray();
			} catch (Exception e) {
				CrashReporter.Log("downloading bitmap in common " + CrashReporter.getStackTrace(e));
			} catch (OutOfMemoryError e) {
				CrashReporter.Log("out of memory downloading bitmap in common");
			} finally {
				closeQuietly(inStream, outStream);
			}
		}

		long endTime = System.currentTimeMillis();
		Log.i("Image Download", "Download time: " + (endTime - startTime) + " milliseconds");
		Log.i("Image Download", "Download size: " + (rval != null ? rval.length : 0) + " bytes");
		return rval;
	}

	/**
	 * Makes up to three downloads, treating null or 10 bytes or fewer as failure. For example, a
	 * body of 8 bytes on every attempt returns null without decoding.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap rval = null;
		byte[] data = null;
		for (int i = 0; i < 3; i++) {
			data = downloadBitmapBytes(url);
			if (data == null || data.length <= 10) {
				continue;
			} else {
				break;
			}
		}
		if (data != null && data.length > 10)
			rval = BitmapFactory.decodeByteArray(data, 0, data.length);

		return rval;
	}

	/**
	 * A null Document or no errorMessage element returns true without touching the error fields.
	 * Otherwise it stores the first errorMessage text and, if present, the first statusCode text,
	 * then returns false.
	 */
	public static boolean checkServerResponse(Document d) {
		boolean rval = false;
		NodeList errors = null;
		String errMsg = null;

		if (d != null) {
			errors = d.getElementsByTagName("errorMessage");
		}

		if (errors == null || errors.getLength() == 0) {
			rval = true;
		} else {
			errMsg = getNodeValue(errors.item(0));
			_lastErrorMsg = errMsg;
			errors = d.getElementsByTagName("statusCode");

			if (errors.getLength() > 0) {
				_lastStatusCode = getNodeValue(errors.item(0));
			}
		}

		return rval;
	}

	/**
	 * Works on raw XML text. A tag found at index 0 is not treated as an error, and the text
	 * between the first opening and closing tag becomes the message.
	 */
	public static boolean checkServerResponse(StringBuilder xml) {
		boolean rval = true;
		int errorMsgIndex = 0;
		errorMsgIndex = xml.indexOf("<errorMessage>");
		if (errorMsgIndex > 0) {
			rval = false;
			_lastErrorMsg = xml.substring(errorMsgIndex + "<errorMessage>".length(), xml.indexOf("</errorMessage>"));
			errorMsgIndex = xml.indexOf("<statusCode>");
			if (errorMsgIndex > 0) {
				_lastStatusCode = xml.substring(xml.indexOf("<statusCode>") + "<statusCode>".length(), xml.indexOf("</statusCode>"));
			}
		}
		return rval;
	}
	
	/**
	 * Copies the parsed error's message and status code into the shared fields; the return value
	 * is false when an error is present.
	 */
	private boolean checkServerError(Response resp){
		boolean rval = true;
		com.lorranix.android.xml.Error err = resp.getError();
		if( err != null){
			rval = false;
			_lastErrorMsg = err.getErrorMessage();
			_lastStatusCode = err.getStatusCode();
		}
		return rval;
	}
	

	protected SortOption _currentSort = null;
	protected DataParser _serverParser = new DataParser();

	/**
	 * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; on an exception it logs the input and
	 * returns null.
	 */
	protected String encodeString(String in) {
		String rval = null;

		try {
			rval = URLEncoder.encode(in, "UTF-8");
		} catch (Exception e) {
			CrashReporter.Log("exception in DataProvider.encodeString: " + in + " : " + CrashReporter.getStackTrace(e));
		}
		return rval;
	}

	public String getApplication() {
		return _applicationCode;
	}

	/**
	 * Milliseconds, used for both the connect and the read timeout in downloadBitmapBytes only.
	 */
	private static final int SERVER_TIME_OUT = 3000;

}// End of DataProvider
