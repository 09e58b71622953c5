/*
 * Lets the user speak an address and pick one of its geocoded matches. On create it starts the
 * system speech recognizer. When a result comes back, a SearchRunnable's doSearch geocodes the
 * first recognized phrase into up to five candidates and builds the list view. Its doneLoading
 * then shows that list in a dialog. Tapping a row returns the address under ADDRESS_RET_PARAM with
 * RESULT_OK. A cancelled recognition, Back or Cancel finish the activity, and a network error or
 * an empty list show an error dialog that finishes it on OK.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.R;
import com.lorranix.android.search.SearchRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceRecognitionActivity extends Activity {

	/**
	 * onActivityResult matches this code to tell the recognizer's reply apart from any other
	 * result.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	/**
	 * Intent extra key under which the chosen address is handed back to the caller.
	 */
	public static final String ADDRESS_RET_PARAM="RETPARAM";
	/**
	 * Created by processResults and shown by buildList, so it is null until a geocode has
	 * succeeded.
	 */
	protected ListView wordsList=null;
	/**
	 * Kept so that a row tap can cancel the selection dialog before the activity finishes.
	 */
	protected AlertDialog dialog=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// There is no layout of its own; the recognizer screen and later dialogs are all the user
		// sees.
		listenVoice();

	}

	public void listenVoice(){

		Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechRecognizerIntent.putExtra(
				RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your address");

		startActivityForResult(speechRecognizerIntent, VOICE_RECO_REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){

		// Any other request code, or a cancelled recognition, ends the activity at once with no
		// result set here.
		if(requestCode==VOICE_RECO_REQUEST_CODE && resultCode==RESULT_OK){

			SearchRunnable sr=new SearchRunnable(this, 1,"Analyzing..") {
				// Set when geocoding throws, which happens before wordsList is assigned;
				// doneLoading then skips buildList, which would otherwise read an unset list.
				boolean error=false;
				@Override
				protected void doneLoading() {
					if(!error){
						buildList();
					}
				}

				@Override
				protected void doSearch() {
					try {
						processResults(data);
					} catch (IOException e) {
						error=true;
						// The error dialog is posted with runOnUiThread instead of being shown
						// directly from doSearch.
						runOnUiThread(new Runnable(){
							public void run(){
								doAlertDialog("Network Error", true);
							}
						});
					}}
			};
			sr.go();
		}else{
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void processResults(final Intent data) throws IOException{
		ArrayList<String> matches = data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		Geocoder geo=new Geocoder(this);
		// Index 0 is the recognizer's top match; an empty match list geocodes an empty string, and
		// at most five addresses are asked for.
		List<Address> addresses=geo.getFromLocationName(matches.size()>0?matches.get(0):"", 5);

		ArrayList<String> addressMatches=new ArrayList<String>();
		// The candidates shown, in the list's order, so a tapped row gives its own address.
		final List<Address> shown=new ArrayList<Address>();
		if(addresses!=null){
			for(Address address:addresses){
				StringBuilder sb=new StringBuilder();

				// index of the last address line, -1 when there are none
				int maxLines=address.getMaxAddressLineIndex();

				// Joins the lines with commas and skips null lines, e.g. lines "12 Main St" and
				// "Springfield" with maxLines 1 give "12 Main St,Springfield".
				for(int i=0;i<=maxLines;i++){
					String addLine=address.getAddressLine(i);
					addLine=(addLine==null?"":addLine+(i<maxLines?",":""));
					sb.append(addLine);
				}

				// Addresses with no text are left out of both lists, so a row's position and its
				// index in shown stay the same.
				if(sb.length()>0){
					addressMatches.add(sb.toString());
					shown.add(address);
				}
			}
		}

		wordsList = new ListView(this);
		wordsList.setAdapter(new  ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addressMatches));
		wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Address address=shown.get(position);
				Intent intent = new Intent();
				// Converts the platform Address into the app's own Address type, which is what the
				// caller receives.
				com.lorranix.android.xml.Address addr=new com.lorranix.android.xml.Address(address);
				setResult(RESULT_OK, intent); 	
				intent.putExtra(ADDRESS_RET_PARAM, addr);
				// Dismisses the selection dialog before finishing so its window does not outlive
				// the activity.
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				finish();		
			}

		});

	}

	private void buildList(){
		// Zero candidates, for example when the geocoder found nothing, lead to the retry message
		// instead of an empty list.
		if(wordsList.getAdapter().getCount()>0){
			AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
			winAlert.setIcon(R.drawable.icon);

			winAlert.setTitle("Select your address"); 
			winAlert.setView(wordsList);
			// Overrides the setCancelable(false) set on the builder above, so Back can dismiss the
			// dialog.
			winAlert.setCancelable(true);
			// Back closes the dialog as a cancel, which finishes with no address as Cancel does.
			winAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			winAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// cancel also fires the cancel listener set above, which calls finish too.
					dialog.cancel();
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent); 
					finish();
				}
			});
			dialog = winAlert.create();

			dialog.show();
		}else{
			doAlertDialog("Address not recognized, Please try again!", true);
		}
	}
	
	/**
	 * Shows a modal error that Back cannot dismiss; OK closes it and, when goBack is true,
	 * finishes the activity, as every call here requests.
	 */
	protected void doAlertDialog(final String msg, final boolean goBack) {
		// Held in a local because inside the listener this would mean the listener, not the
		// activity.
		Activity activity=this;
		DialogInterface.OnClickListener okListener= new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if(goBack){
					activity.finish();
				}
			}			
		};
		
		android.app.AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK", okListener);
		winAlert.create().show();
	}
}
