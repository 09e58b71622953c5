package com.lorranix.android.util;

import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Caching framework for server urls and server responses.
 */
public class ServerCache {
	
	public static final String TAG = ServerCache.class.getSimpleName();
	public static final int RETRY_LIMIT = 3;
	/**
	 * Static and unsynchronized, shared by every caller.
	 */
	public static Map<String, String> urlCache = new HashMap<String, String>();
	public static DBhelper db = DBhelper.getDefaultInstance();
	String xmlResp;

	/**
	 * This method will cache a URL for use later on, without having to
	 * construct a new URL. A session id in the url is replaced by a placeholder.
	 * @param key The key that this url is mapped to.
	 * @param url The URL that is to be cached.  Can be null.
	 * @return <code>true</code> if the url was cached,<code>false</code>
	 * otherwise.
	 */
	public static boolean cacheServerURL(String key, String url) {
		boolean cached = false;
		if (url != null) {
			// Replaces "jsessionid..." up to the next "?" with a placeholder, so cached URLs are
			// not tied to one session. Example: "h/a.action;jsessionid=AB?x=1" becomes
			// "h/a.action;<SESSIONID>?x=1". A match at index 0 is left alone, and with no "?" after
			// the id the placeholder runs to the end.
			int sessionIdStartIndex = url.indexOf("jsessionid");
			if (sessionIdStartIndex > 0) {
				int queryStartIndex = url.indexOf("?",sessionIdStartIndex);
				url = url.substring(0, sessionIdStartIndex) + "<SESSIONID>" +
						(queryStartIndex < 0 ? "" : url.substring(queryStartIndex));
			}
			String prevValue = urlCache.put(key, url);
			Log.i(TAG, "Cached URL:" + url);
			if (prevValue != null) {
				Log.i(TAG, "OLD URL:" + prevValue);
			}
			cached = true;
		}
		return cached;
	}
	
	/**
	 * This method will return a previously cached URL that is assigned to given key.
	 * This value could be null if no cached URL is found.
	 * @param key The URL to retrieve.
	 * @return A valid URL that was previously cached, or <code>null</code> if
	 * no URL was found.
	 */
	public static String getCachedURL(String key) {
		return urlCache.get(key);
	}
	
	/**
	 * Stores the response on a new thread, keyed only by the URL's query string. It does so only
	 * when DataProvider reports neither an error message nor a status code. The caller returns
	 * before the row is written.
	 */
	public static void cacheServerInteraction(final URL serverURL, final StringBuilder serverOutput) {		
		final String _lastErrorMsg = DataProvider.getLastError();
		final String _lastStatusCode = DataProvider.getLastStatusCode() ;
		Thread th = new Thread(new Runnable() {			
			@Override
			public void run() {
				if (((_lastErrorMsg == null) || (_lastErrorMsg.length() < 1)) &&
						((_lastStatusCode == null) || (_lastStatusCode.length() < 1))) {
					if (db == null) {
						db = DBhelper.getDefaultInstance();
					}
					if (db != null) {
						try{
							db.open();
							db.insertXMLResponse(serverURL.getQuery(), serverOutput);
						} catch(Exception e){
							Log.e("ServerCache", e.getMessage(),e);
						}
						finally{
							if(db != null){
								db.close();
							}
						}
					}
				}
			}
		});
		th.start();
	}

	/**
	 * Returns null when no database is available, nothing is stored, or reading fails.
	 */
	public static StringBuilder getCachedResponse(URL serverURL) {
		StringBuilder xmlOut = null;
		if(db == null){
			db = DBhelper.getDefaultInstance();
		}
		if(db != null){
			try{
				db.open();
				xmlOut = db.getCacheXMLResponse(serverURL.getQuery());
			} catch(Exception e){
				Log.e("ServerCache", e.getMessage(),e);
			}finally{
				if(db != null){
					db.close();
				}
			}
		}
		return xmlOut;
	}
	
	/**
	 * Checks if provided url is cachable.
	 * @param url
	 * @return true if cachable. false if not
	 */
	private static boolean isUrlCachable(URL url){
		// Only RefineSettings.action responses are cached; every other URL always goes to the
		// server.
		return (url != null)? url.getPath().contains("RefineSettings.action") : false;
	}
	
	public static Document getServerResponse(URL url) throws IOException, ParserConfigurationException, FactoryConfigurationError, SAXException {
		Document document   = null;
		StringBuilder serverResp = null;
		
		//if url is cachable check if response is already present. else go to the server
		if (isUrlCachable(url)) {
			serverResp = ServerCache.getCachedResponse(url);
			// On a miss, the server response is parsed and stored. A null response leaves document
			// null and nothing is cached.
			if(serverResp == null) {
				serverResp = ServerCache.getResponseFromServer(url);
				if(serverResp != null){
					ServerCache.cacheServerInteraction(url,serverResp);
					document = ServerCache.convertToDocumentObj(serverResp);
				}
			}
			else{
				document = ServerCache.convertToDocumentObj(serverResp);
			}
		}
		else{
			document = ServerCache.convertToDocumentObj(getResponseFromServer(url));
		}
		return document;
	}

	
	public static Document convertToDocumentObj(
			StringBuilder input) throws ParserConfigurationException,
			FactoryConfigurationError, SAXException, IOException {
		Document document;
		InputStream stream = null;	
		if(input != null){
			// The text is converted to bytes with the platform default charset before parsing.
			stream = new ByteArrayInputStream(input.toString().getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external general and parameter entities keeps the parser from
				// loading entity content from outside the document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder doc = factory.newDocumentBuilder();
			document = doc.parse(stream);
		}
		else{
			document = null;
		}
		return document;
	}

	public static StringBuilder getResponseFromServer(URL url) throws IOException {
		int i = 0 ;
		// Makes up to RETRY_LIMIT (3) attempts. Only an IOException while connecting or reading
		// headers triggers a retry. Errors while reading the body propagate, and three failed
		// connections return null.
		for(;i < RETRY_LIMIT;i++){
			InputStream serverResponse;
			try {
				URLConnection con = url.openConnection();
				con.addRequestProperty("Accept-Encoding", "gzip");
				// An empty Cookie header is sent when no cookie is stored.
				con.setRequestProperty("Cookie",DataProvider.cookie != null ? DataProvider.cookie :"");
				con.connect();
				serverResponse = con.getInputStream();
				// Overwritten on every response, with null when the server sends no Set-Cookie.
				DataProvider.cookie = con.getHeaderField("Set-Cookie");
				Log.i("URL Cookie",DataProvider.cookie != null ? "cookie received" :"no cookie");
				if ("gzip".equals(con.getContentEncoding())) {
					serverResponse = new GZIPInputStream(serverResponse);
				}
			
				// The session id is taken from the header only while none is stored.
				if ((DataProvider._jsessionid	 == null) || (DataProvider._jsessionid.length() == 0)) {
					DataProvider._jsessionid  = con.getHeaderField("jsessionid");
				}

			} catch (IOException e) {
				continue;
			}
				StringBuilder builder = new StringBuilder();
				// readLine drops line breaks, so lines are joined with no separator. Decoding uses
				// the platform default charset.
				BufferedReader in = new BufferedReader(new InputStreamReader(serverResponse));
				String read;
				do {
					read = in.readLine();
					if (read != null) {
						builder.append(read);
					}
				} while (read != null);
				DataProvider.checkServerResponse(builder);
				return builder;
			}
		return null;			
	}
}
