/*
 * Fetches email details from the server through a SearchRunnable, then opens a send chooser filled
 * with them and finishes. doSearch picks the request from the intent extras and stores the result
 * in the email field. doneLoading builds the intent from that field, so it relies on doSearch
 * having set it.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class SendEmail extends Activity {
	
	
	private Email email;
	private SearchProvider _server;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the no-title feature is requested; no content view is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final String propId = getIntent().getStringExtra("propid");
		final String emailTo = getIntent().getStringExtra("to");
		final String requestType = getIntent().getStringExtra("requestType");
		_server = SearchProvider.getInstance();
        SearchRunnable doemail = new SearchRunnable(this) {

			@Override
			protected void doSearch() {
				Response res = null;	
				// A non-empty "propid" asks for the listing's broker email; otherwise the
				// "requestType" extra selects the request.
				if ((propId != null) && (propId.length() > 0)) {
					res  = _server.getBrokerEmailListing(propId);
				 } else {
					 res  = _server.getBrokerListing(requestType);
				 }
		        // A null response leaves email null.
		        if(res != null) {
		        	email = res.getEmail();
		        }

			}

			@Override
			protected void doneLoading() {
                Intent msg=new Intent(android.content.Intent.ACTION_SEND);
                msg.setType("application/octet-stream");

                // With no email details the chooser still opens, with an intent carrying no
                // recipient, subject or body.
                if (email  != null) {
			         if (email.getTo() !=  null) { 
			        	 msg.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {email.getTo()});
			         } else {
			        	 // Falls back to the "to" extra when the server gives no recipient.
			        	 msg.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {emailTo});
			         }

			         if (email.getCc() !=  null) msg.putExtra(android.content.Intent.EXTRA_CC,  new String[] {email.getCc()});
			         msg.putExtra(android.content.Intent.EXTRA_TEXT, email.getBody());
			         msg.putExtra(android.content.Intent.EXTRA_SUBJECT, email.getSubject());
	                }

                startActivity(Intent.createChooser(msg, "Sending Email..."));
                // Finishes right after launching the chooser, so this activity never stays on
                // screen.
                finish();

			}};
        doemail .go();
        return;              

}
}
