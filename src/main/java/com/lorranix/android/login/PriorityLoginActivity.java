/*
 * Modal login form that sends a username and a salted password hash to the priority-login service
 * and reports the outcome to its caller through the activity result. Cancel returns
 * RESULT_CANCELED at once. Login checks the input locally, then runs a SearchRunnable whose
 * doSearch stores the response in a field that doneLoading reads to show an error or, on success,
 * records the secure session and returns RESULT_OK after a confirmation dialog.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;

import java.security.NoSuchAlgorithmException;

public class PriorityLoginActivity extends Activity {
	
	private static final String TAG = "PriorityLoginActivity";
	
	/**
	 * Shared provider instance that sends the request and, on success, receives the response as
	 * the current server response.
	 */
	SearchProvider server = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.priority_login_input);

		server = SearchProvider.getInstance();

		EditText password = (EditText) findViewById(R.id.password);
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Uses the shorter screen side recorded at startup, so the dialog width does not depend on
		// orientation.
		params.width = ProjectUtil.DEVICE_WIDTH;

		// Create Click Lister for Cancel Button.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Empty Intent.
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};
		findViewById(R.id.cancel).setOnClickListener(listener);

		// Create Click Lister for Login Button.
		View.OnClickListener loginListener = new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(R.id.status);
				tv.setText("");
				tv.setVisibility(View.GONE);
				submitLogin();
			}
		};
		findViewById(R.id.login).setOnClickListener(loginListener);
	}

	private void submitLogin() {

		// check if the user account details are correct
		EditText userName = (EditText) findViewById(R.id.userName);
		EditText password = (EditText) findViewById(R.id.password);
		final String userNamestr = ProjectUtil.textFromEntry(userName);
		final String passwordstr = ProjectUtil.textFromEntry(password);

		final TextView tv = (TextView) findViewById(R.id.status);

		// Local check only: a username or password shorter than 3 characters, or missing, is
		// rejected without contacting the server.
		if (userNamestr == null || userNamestr.length() < 3
				|| passwordstr == null || passwordstr.length() < 3) {
			tv.setText("Invalid username and password.");
			tv.setVisibility(TextView.VISIBLE);
		} else {
			// Close softkeyboard.
			ProjectUtil.hideKeyboard(PriorityLoginActivity.this, password);
			// Clear status, in case it contains an error message.
			tv.setText("");
			tv.setVisibility(View.GONE);

			try {
				// Get salt.
				final String salt = ProjectUtil.getSalt();
				// Hash the password with the salt.
				final String encPass = ProjectUtil.getHash(passwordstr, salt);
				// Call priority Login servlet.
				SearchRunnable sr = new SearchRunnable(this, 1,
						"Validating, Please wait...") {
					// Shared between the hooks: doSearch writes the response here and doneLoading
					// reads it.
					Response res = null;

					@Override
					protected void doneLoading() {
						com.lorranix.android.xml.Error err = ((res != null) ? res.getError() : null);
						String message = null;

						// A server error object wins over the other cases; a missing response
						// shows a connection message; anything else counts as success.
						if (err != null) {
							message = err.getErrorMessage();
							// server Error
							tv.setText(message);
							tv.setVisibility(TextView.VISIBLE);
							FlurryLogger
									.logFlurryEvent("01-Pro Login",
											"Authentication Reponse",
											message);
						} else if (res == null) {
							tv
									.setText("Sorry, I am having some trouble connecting to server, Please try again.");
							tv.setVisibility(TextView.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
							MainMenu mm = ((res != null) ? res.getMainMenu()
									: null);
							// Only a response that carries a main menu becomes the provider's
							// current server response.
							if (mm != null)
								server.setServerResp(res);

							if (res != null)
								message = res.getMessage();
							
							// Set the secure session id.
							DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
							// Log flurry when no secure session was stored before.
							String brandName = "";
							if (res.getBrinfo() != null) {
								brandName = res.getBrinfo().getName();
							}
							// The event fires only if no session id was saved earlier; the saved
							// id is then overwritten with the current one.
							String prevSecureSession = ProjectUtil.readPrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION");
							if ( (null == prevSecureSession) || (prevSecureSession.length() == 0))
								FlurryLogger.logFlurryEvent("01-App Sessions", "App Session Pro Users 1st time Athenticated", brandName);
							// Update Secure Session.
							ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION", DataProvider._jsessionid);

							if (message != null){
								FlurryLogger
								.logFlurryEvent("01-Pro Login",
										"Authentication Reponse",
										message);
							}
							// RESULT_OK is set only when this dialog is dismissed, so the caller
							// sees success after the user confirms.
							ProjectUtil.doAlertDialog(
									"Login Successful.",
									PriorityLoginActivity.this,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
											dialog.cancel();
											Intent intent = new Intent();
											setResult(RESULT_OK, intent);
											finish();

										}

									});
						}
					}

					@Override
					protected void doSearch() {
						res = server.priorityLogin(salt, userNamestr,
								encPass);
					}
				};

				sr.go();

			} catch (NoSuchAlgorithmException e) {
				Log.i(TAG, "Exception in Encrypting password");
				e.printStackTrace();
			}
		}
	}

}
