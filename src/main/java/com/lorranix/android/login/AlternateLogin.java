/*
 * Runs the first-run login flow. It reads terms-of-use acceptance params from the launch URI or
 * from saved prefs, asks the server for a device GUID when none is stored, and shows the server's
 * registration page in a WebView. When that page redirects to a custom-scheme URL, the flow
 * branches to a branded confirmation screen, a re-login screen or the login request. The fields
 * guid and regAcceptanceStatus are loaded from prefs in onloadData, updated by the GUID request
 * and processAcceptance, and together decide which screen appears. startLogin reads the "guid",
 * "phone", "name" and "email" prefs written by earlier screens, then sends the login request and a
 * version check.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AlternateLogin extends LoginShim {

	private static final String TAG = "AlternateLogin";
	/**
	 * Server-issued device id; everywhere in this class a value shorter than 5 characters counts
	 * as missing.
	 */
	String guid = null;
	/**
	 * Mirrors the pref stored under the key "registred"; null means no acceptance status has ever
	 * been saved.
	 */
	String regAcceptanceStatus = null;	
		
	/**
	 * Params come from the launching URI's query, else from the saved "protocolstr" pref, so a
	 * restart replays the last accepted params. If processAcceptance shows a screen, nothing else
	 * runs.
	 */
	@Override
	public void onloadData() {
		this.startCrashLogging();
		// The flag is static, so it is cleared explicitly on every load rather than relying on a
		// new activity instance.
		ProjectUtil.isRateDialogueShown = false;
		
		guid = ProjectUtil.readPrefStringParam(this, "guid");
		regAcceptanceStatus = ProjectUtil.readPrefStringParam(this,"registred");
		// process the data
		Uri data = getIntent().getData();
		String parms = null;
		if (data != null){
			parms = Uri.decode(data.getQuery()); // handle apps that don't encode query params
		}
		if (parms == null) // we havent kicked of the from the URL 
		{
			// read the user entered parms from the prefs
			parms  = ProjectUtil.readPrefStringParam(this, "protocolstr");
		}
		if (parms != null && parms.length() > 0)
		{
			if (processAcceptance(parms)) return;
		}


		// Both a usable GUID and a saved status are needed to skip the first-run screen; for
		// example guid "abcd" (4 chars) with status "C" still shows it.
		if (guid == null || guid.length() < 5 || regAcceptanceStatus == null) {

			setContentView(R.layout.first_run_open_screen);
			// Built here but not started; only the terms-of-use button below calls go(). Its
			// doSearch and doneLoading share the activity's guid field, not a local copy.
			final SearchRunnable sr = new SearchRunnable(this, 1, "Loading....") {
				Response res = null;
				@Override
				protected void doneLoading() {
					// The GUID is persisted only when it is long enough, so a failed fetch leaves
					// the "guid" pref untouched and the button can retry.
					if (guid != null && guid.length() >= 5) {
						ProjectUtil.updatePrefStringParam(AlternateLogin.this, "guid", guid);
						continueTermsOfUse();
					} else {
						AlternateLogin.this.doAlertDialog("Unable to Connect to server, Please try again",true);
					}
				}

				@Override
				protected void doSearch() {

					// At most three requests. The loop stops once a GUID arrives, and it skips the
					// request entirely if a GUID of at least 5 chars is already held.
					for (int i = 0; i < 3 && (guid == null || guid.length() < 5); i++) {
						// The REFERRER pref is forwarded only if it contains "branding"; otherwise
						// null is sent. The one-argument URLEncoder.encode uses the platform
						// default encoding.
						String echo = ProjectUtil.readPrefStringParam(AlternateLogin.this, "REFERRER");
						if (echo == null || !echo.contains("branding")){
							echo = null;
						}else {
							echo = URLEncoder.encode(echo);
						}
						res = _server.getRequestGUID(getPhoneNumber(), getAccountEmail(), _deviceid, _clientVersion,echo);
						// A null response yields a null guid, so the loop condition stays true and
						// the next attempt runs.
						guid = res != null ? res.getGuid() : null;
						Log.i(TAG,"GUID:" + guid);
					}
				}
			};
			this.findViewById(R.id.termsofuse).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reuses a GUID already held instead of asking the server again.
					if (guid == null || guid.length() < 5) {
						sr.go(); // fetch a new GUID
					} else {
						Log.i(TAG, "GUID:" + guid);
						continueTermsOfUse();
					}
				}
			});
		} else {
			// A stored GUID and status go straight to the login request with no first-run screens.
			startLogin();
		}

	}

	/**
	 * Handles the parameters returned by the terms of use page.
	 * 
	 */
	public boolean processAcceptance(String parms) {
		// --- the redirect is encoding the & -- we need to fix this here ----
		FlurryLogger.logFlurryEvent("01-1st Installs & Upgrade","View Terms of Use","Accepted");
		// The redirect escapes ampersands. For example, "status=C&amp;name=X" becomes
		// "status=C&name=X" before it is split into a map.
		String decodedParms = parms.replaceAll("&amp;", "&");
		// The params are saved to "protocolstr" before the status is examined, so a restart
		// replays them through onloadData until nextScreen clears the pref.
		Log.i(TAG,decodedParms);
		Map<String,String> queryMap = ProjectUtil.getQueryMap(decodedParms);
		ProjectUtil.updatePrefStringParam(this, "protocolstr", decodedParms);
		// A true return means this method has set its own screen and the caller must stop; the
		// WebView caller ignores the result.
		regAcceptanceStatus = queryMap.get("status"); 
		// any status other than NA or a confirmed one goes back to the regular flow
		if (regAcceptanceStatus != null && regAcceptanceStatus.length() > 0){
			ProjectUtil.updatePrefStringParam(this,"registred",regAcceptanceStatus);
			// "NA" is matched case-insensitively and leads to the re-login screen instead of
			// login.
			if ("NA".equalsIgnoreCase(regAcceptanceStatus)){
				showReloginScreen();
				return true;
			}
			// Any status containing an uppercase C gets the branded screen, for example "C" or
			// "AC"; a lowercase "c" falls through to return false.
			if (regAcceptanceStatus.contains("C")) {
				String bgString = queryMap.get("bgColor");
				// Colours arrive as bare hex digits. For example, bgColor=FF0000 is parsed as
				// "#FF0000". A missing or malformed value keeps the app's own colour.
				int bgColor = getResources().getColor(R.color.app_background);
				int textColor = getResources().getColor(R.color.app_text_color);
				try {
					bgColor = Color.parseColor("#" + bgString);
				} catch (IllegalArgumentException e) {
				}
				String textString = queryMap.get("fColor");
				try {
					// A missing fColor gives "#null", which parseColor rejects, so the default
					// text colour stays.
					textColor = Color.parseColor("#" + textString);
				} catch (IllegalArgumentException e) {
				}
				// The layout must be set first because the ids looked up below belong to it.
				setContentView(R.layout.first_run_branding_conform);
				this.findViewById(R.id.screen).setBackgroundColor(bgColor);
				((TextView)findViewById(R.id.title)).setTextColor(textColor);
				((TextView)findViewById(R.id.message)).setTextColor(textColor);
				TextView tv = (TextView)findViewById(R.id.brandName);
				String brandName = queryMap.get("name");
				if (brandName == null) brandName = "";
				tv.setText(brandName );
				tv.setTextColor(textColor);
				findViewById(R.id.startLogin).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startLogin();						
					}
				});
				return true;
			}
		}
		// Reached when the status is missing, empty or neither "NA" nor containing C; onloadData
		// then continues with its GUID check.
		return false;
	}
	
	private void showReloginScreen(){
		setContentView(R.layout.first_run_re_login);
		// Tablets are asked for an email and phones for a phone number; the other entry field is
		// hidden.
		final boolean tablet = ProjectUtil.isThisTablet(this);
		findViewById(R.id.screen).setBackgroundColor(getResources().getColor(R.color.app_background));
		String infoText = getResources().getString(tablet? R.string.email_info:R.string.phone_number_info);
		TextView tv = (TextView)findViewById(R.id.infoText);
		tv.setText(infoText);
		tv.setTextColor(getResources().getColor(R.color.app_text_color));
		if (tablet){
			EditText et = (EditText)findViewById(R.id.emailEntry);
			et.setText(getAccountEmail());
			et.setVisibility(View.VISIBLE);
			findViewById(R.id.phoneEntry).setVisibility(View.GONE);
		}else{
			EditText et = (EditText)findViewById(R.id.phoneEntry);
			et.setText(getPhoneNumber());
			et.setVisibility(View.VISIBLE);
			findViewById(R.id.emailEntry).setVisibility(View.GONE);
		}
		
		findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Signs in without saving whatever was typed into the entry field.
				startLogin();	
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRegistration();
			}
		});
		findViewById(R.id.logIn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the visible field is read and validated; a valid value is saved under
				// "email" or "phone", where startLogin's doSearch picks it up.
				String text = ProjectUtil.textFromEntry((EditText)findViewById(tablet?R.id.emailEntry:R.id.phoneEntry));
				if (tablet && !ProjectUtil.isValidEmail(text)) {
					AlternateLogin.this.doAlertDialog(AlternateLogin.this.getResources().getString(R.string.invalid_email), false);
				} else if (!tablet && !ProjectUtil.isValidPhone(text)) {
					AlternateLogin.this.doAlertDialog(AlternateLogin.this.getResources().getString(R.string.invalid_phone), false);
				}else{
					ProjectUtil.updatePrefStringParam(AlternateLogin.this, tablet? "email":"phone", text);
					startLogin();
				}
			}
		});
		
	}
	
	/**
	 * Profile form prefilled from the device. Validation stops at the first failure in the order
	 * name, phone, email.
	 */
	protected void startRegistration(){
		setContentView(R.layout.first_run_profile_setup);
		final EditText phoneField = (EditText) this.findViewById(R.id.phone);
		final EditText emailField = (EditText) this.findViewById(R.id.email);
		phoneField.setText(ProjectUtil.getPhoneNumber(this.getApplicationContext()));
		emailField.setText(ProjectUtil.getDeviceEmail(this.getApplicationContext()));
		this.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLogin();

			}
		});
		this.findViewById(R.id.createProfile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = ProjectUtil.textFromEntry((EditText) AlternateLogin.this.findViewById(R.id.name));
				String phone = ProjectUtil.textFromEntry(phoneField);
				String email = ProjectUtil.textFromEntry(emailField);

				if (name == null || name.length() < 1) {
					AlternateLogin.this.doAlertDialog("Please enter your Name", false);
				} else if (!ProjectUtil.isValidPhone(phone)) {
					AlternateLogin.this.doAlertDialog(AlternateLogin.this.getResources().getString(R.string.invalid_phone), false);
				} else if (!ProjectUtil.isValidEmail(email)) {
					AlternateLogin.this.doAlertDialog(AlternateLogin.this.getResources().getString(R.string.invalid_email), false);
				} else {

					// These three prefs are the ones startLogin reads; they are written only after
					// every check passes.
					ProjectUtil.updatePrefStringParam(AlternateLogin.this, "email", email);
					ProjectUtil.updatePrefStringParam(AlternateLogin.this, "phone", phone);
					ProjectUtil.updatePrefStringParam(AlternateLogin.this, "name", name);

					startLogin();
				}
			}
		});

	}

	private String getAccountEmail() {
		// Any Throwable from the lookup is swallowed, leaving the empty-string default.
		String email = "";
		try {
			email = ProjectUtil.getDeviceEmail(getApplicationContext());
		} catch (Throwable x) {
		}
		return email;
	}

	private String getPhoneNumber() {
		String phone = "";
		try {
			phone = ProjectUtil.getPhoneNumber(getApplicationContext());
		} catch (Throwable x) {
		}
		return phone;
	}

	protected void startLogin() {
		// The runnable is created with 0 and no message, unlike the GUID fetch; its setupSplash
		// shows a branded splash with the client version.
		final SearchRunnable sr = new SearchRunnable(this, 0) {
			Response res = null;

			protected void setupSplash() {
				setContentView(R.layout.splash);
				Bitmap splash = BrandProvider.getInstance().getLoginSplash(AlternateLogin.this);
				ImageView splashView = (ImageView) findViewById(R.id.SplashView);
				// add the scale type for the splash -homescreen card view for login
				// screen
				if (DataProvider.splashImage == null) {
					splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams parms;
					parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					splashView.setLayoutParams(parms);
				}

				if (splash != null && splashView != null) {
					splashView.setBackgroundDrawable(new BitmapDrawable(splash));
				}
				TextView caption = (TextView) findViewById(R.id.SplashText);
				caption.setText("Version " + _clientVersion + " - Logging in...");
			}

			protected void doneLoading() {
				// Reads the server's stored response, not the res field set in doSearch. A null
				// response shows DataProvider's last error, or a generic message if that error is
				// blank.
				Response res = _server.getServerResp();
				if (res == null) {
					String error = DataProvider.getLastError();
					AlternateLogin.this.doAlertDialog(error != null && error.trim().length() > 0 ? error : getString(R.string.general_exception_error), true);
				} else if ("".equals(SearchProvider.getLastError())) {
					nextScreen();
				} else {
					doError();
				}
			}

			protected void doSearch() {
				String guid = ProjectUtil.readPrefStringParam(AlternateLogin.this,"guid");
				String phone = ProjectUtil.readPrefStringParam(AlternateLogin.this,"phone");
				String name = ProjectUtil.readPrefStringParam(AlternateLogin.this,"name");
				String email = ProjectUtil.readPrefStringParam(AlternateLogin.this,"email");
				// Missing prefs fall back to device lookups, and any value still null is sent as
				// the empty string.
				if (phone == null) {
					phone = getPhoneNumber();
				}
				if (email == null) {
					email = getAccountEmail();
				}
				if (guid == null)
					guid = "";
				if (phone == null)
					phone = "";
				if (name == null)
					name = "";
				if (email == null)
					email = "";
				res = _server.loginActionNew("Login.action", guid, phone, name, email, _clientVersion, _deviceid, ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
				String secureSession;
				if (res != null) {
					// log the app id if logged in
					String brand = res.getBrinfo() != null ? res.getBrinfo().getName() : "";
					FlurryLogger.logFlurryEvent("01-App Sessions","App Sessions All Users",brand);
	
					secureSession = ProjectUtil.readPrefStringParam(AlternateLogin.this, "SECURE_SESSION");
					// A SECURE_SESSION value longer than 10 characters logs an extra pro-user
					// session event.
					if (secureSession != null && secureSession.length() > 10) {
						FlurryLogger.logFlurryEvent("01-App Sessions","App Session Totals -All Pro Users", brand);
					}
				}

				// Each query part after the first carries its own leading "&"; modelName and
				// versionCode are joined into a single argument. The result is kept in
				// ProjectUtil.upgradeMessage.
				ProjectUtil.upgradeMessage = _server.getVersionCheck(getString(R.string.version_check_url),
						"userID=" + guid, 
						"&clientVersion=" + _clientVersion, 
						"&deviceID=" + _deviceid,
						"&sigapp=" + ProjectUtil.getSignatureAppId(getApplicationContext()), 
						"&modelName=" + Build.MODEL
						+ "&versionCode=" + ProjectUtil.getAppVersionCode(getApplicationContext()),
						"&storeName=" + getString(R.string.store_name));
			}
		};
		sr.go();

	}

	/**
	 * The registration URL passes the package name as protocol; shouldOverrideUrlLoading
	 * intercepts URLs beginning with "com.lorranix".
	 */
	private void continueTermsOfUse() {
		String protocol = getApplicationContext().getPackageName();
		int sigId = ProjectUtil.getSignatureAppId(getApplicationContext());
		// String.replace swaps every "rest" in the base URL; for example ".../rest" becomes
		// ".../WAP".
		StringBuilder url = new StringBuilder(DataProvider._baseUrl.replace("rest", "WAP") );
		String echo = ProjectUtil.readPrefStringParam(this, "REFERRER");
		if (echo == null || !echo.contains("branding")){
			echo = null;
		}else {
			echo = URLEncoder.encode(echo);
		}
		url.append("/Registration.action?").append("guid=").append(guid);
		url.append("&protocol=").append(protocol);
		url.append("&sigapp=").append(sigId).append("&referer=").append(echo);
		openTermsOfUse(url.toString());
	}

	/**
	 * Shows the terms of use page in a web view.
	 */
	private void openTermsOfUse(String url) {

		Log.i("URL", url);
		FlurryLogger.logFlurryEvent("01-1st Installs & Upgrade","View Terms of Use","Opened");
		setContentView(R.layout.sa_webview);

		final WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		webView.setInitialScale(100);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		// The progress bar stays hidden here and is hidden again after each page loads.
		progressBar.setVisibility(View.GONE);
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				// The JS alert is confirmed at once so the page is not blocked; the message is
				// then shown in a native dialog, and returning true suppresses the WebView's own
				// alert.
				result.confirm();
				doAlertDialog("Terms of use", message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						result.cancel();
					}
				});
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing after each load leaves the WebView no back history across registration
				// pages.
				view.clearHistory();
				progressBar.setVisibility(View.GONE);
				// The WebView is shown 100 ms after the page finishes. TimerTask runs off the UI
				// thread, so the change is posted with runOnUiThread, and cancel ends the timer
				// after its single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						AlternateLogin.this.runOnUiThread(new Runnable() {
							public void run() {
								webView.setVisibility(View.VISIBLE);
							}
						});
					}
				}, 100L);

			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled;
				if (url.startsWith("com.lorranix")) {
					//---------- the url has it's own protocol handler - we need to handle it here--------
					int paramindex = url != null ? url.indexOf('?') : -1;
					String parms = paramindex > 0 ? url.substring(paramindex + 1) : url;
					processAcceptance(parms);
					handled = true;
				} else {
					// http and https links are loaded explicitly into the same view; other schemes
					// are left to the WebView.
					if (url.startsWith("http:") || url.startsWith("https:")){						
						view.loadUrl(url);
					}
					handled = false;
				}
				return handled;
			}
		});

	}
	
	@Override
	protected void nextScreen(){
		BrandProvider.getInstance().updateLoginSplash(this);
		// The count is read and applied before updateLoginCount is called, so this session uses
		// the count from before this login.
		int count = RatingAppUtil.getLoginCount(this);
		setLoginCount(count);
		RatingAppUtil.handleAppVersionChange(this);
		RatingAppUtil.updateLoginCount(this);
		ProjectUtil.goHome(this);
		// Clearing "protocolstr" stops the next onloadData from replaying the terms-of-use
		// acceptance params.
		ProjectUtil.updatePrefStringParam(this, "protocolstr", null);
		finish();
	}

}
