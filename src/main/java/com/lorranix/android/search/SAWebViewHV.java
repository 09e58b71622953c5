package com.lorranix.android.search;

import android.webkit.WebView;

/**
 * Same page screen as SAWebView, but no WebChromeClient is ever installed.
 */
public class SAWebViewHV extends SAWebView {
	
	// Leaves the web view without a chrome client
	@Override
	protected void setChromeClient(WebView view) {
	}
}
