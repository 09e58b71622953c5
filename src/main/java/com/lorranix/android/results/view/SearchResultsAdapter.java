/*
 * Lists a PlaceResults as property rows. A navigation row follows while fewer places are loaded
 * than exist, and a disclaimer row follows when the results carry one. Rows without a thumbnail
 * show a placeholder and push their position onto a stack. One background worker thread downloads
 * from that stack and posts notifyDataSetChanged to the activity's UI thread after each usable
 * image. The adapter's monitor guards the worker field, so only one worker is started at a time,
 * and interruptImgDownloadThread asks it to stop.
 */
package com.lorranix.android.results.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Stack;

public class SearchResultsAdapter extends AbstractResultAdapter{
	
	protected PlaceResults placeResults;
	private Bitmap _downloadingBitmap;
	protected Thread largeImageDownloadThread = null;
	/**
	 * Pushed from the UI thread and popped by the worker; java.util.Stack synchronizes each single
	 * push and pop.
	 */
	public Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	protected Activity searchResults = null;
	
	public SearchResultsAdapter(Activity searchResults,
			PlaceResults places, BrandingInformation _brConfig){
		this.placeResults = places;
		this._currentBrand = _brConfig;
		this.searchResults = searchResults;
		
		// Without branding, colors come from the app's color resources.
		this.bgColor = _currentBrand!= null ? _currentBrand.getBackgroundColor() : searchResults.getResources().getColor(R.color.app_background);
		this.textColor = _currentBrand!= null ? _currentBrand.getTextColor() : searchResults.getResources().getColor(R.color.app_text_color);
	}
	public void setPlaceResults(PlaceResults places){
		this.placeResults = places;
	}
	/**
	 * Requires non-null results. For example 20 of 50 loaded with a disclaimer gives 22 rows, and
	 * 50 of 50 with a disclaimer gives 51.
	 */
	public int getCount() {
		int count = placeResults.placeCount();
		if(placeResults.getDisclaimer() != null)
			count ++;
		if(placeResults.placeCount() < placeResults.getTotalPlaces())
			count ++;
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View recycleview, ViewGroup parent) {
		// While more places exist, the row at placeCount is navigation and the next is the
		// disclaimer; that disclaimer row is only counted when a disclaimer exists. Once all are
		// loaded, any position at or past placeCount is the disclaimer.
		if(placeResults.placeCount() < placeResults.getTotalPlaces()){
			
			if(position == placeResults.placeCount()){
				return getNavView(parent.getContext());
			}
			else if(position == placeResults.placeCount() + 1){
				return getDisclaimerView(placeResults.getDisclaimer(),
						 placeResults.getDisclaimerLogo(), parent.getContext());
			}
		}
		else if(position >= placeResults.placeCount()){
			return getDisclaimerView(placeResults.getDisclaimer(), placeResults.getDisclaimerLogo(), parent.getContext());
		}
		
		
		return getPropertyView(position, recycleview , parent.getContext());
	}
	
	private View getNavView(Context parentHandle){
		
		// These params put the position text below the total.
		LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(parentHandle);
		int fontSize = ProjectUtil.getPropertyListFontHeight();
		TextView tv = new TextView(parentHandle);
		tv.setTextSize(fontSize);
		tv.setText(placeResults.getTotalPlaces() +  " Available");
		tv.setTextColor(textColor);
		tv.setId(23498);
		rl.addView(tv);
		layout.addRule(RelativeLayout.BELOW, tv.getId());
		
		TextView tv2 = new TextView(parentHandle);
		tv2.setTextSize(fontSize);
		tv2.setText(placeResults.getPositionText());
		tv2.setTextColor(textColor);
		tv2.setId(92873);
		rl.addView(tv2, layout);
		
		// "More Properties" fills the width to the right of the total and is right-aligned.
		layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		tv = new TextView(parentHandle);
		tv.setTextSize(fontSize);
		tv.setText("More Properties");
		tv.setTextColor(textColor);
		tv.setGravity(Gravity.RIGHT);
		
		rl.addView(tv, layout);
			    
		
		rl.setBackgroundColor(bgColor);
		rl.setPadding(10, 5, 10, 5);
		return rl;
		
	}
	private View getPropertyView(int position, View convertView, Context parent) {
		// A recycled view is reused only if it is a property row, detected by its thumbnail view.
		View cur = convertView != null && convertView.findViewById(R.id.ResultThumbnail) != null ? 
					convertView : 
		     View.inflate(parent, R.layout.individual_result, null);
		int fontSize = ProjectUtil.getPropertyListFontHeight();
		ImageView img = cur.findViewById(R.id.ResultThumbnail);
		ImageView br = cur.findViewById(R.id.ResultBRLogo);
		TextView desc = cur.findViewById(R.id.ResultDescription);
		TextView body = cur.findViewById(R.id.ResultBody);
		TextView lister = cur.findViewById(R.id.ResultLister);
		TextView dist = cur.findViewById(R.id.ResultDistance);
		View vg = cur.findViewById(R.id.progressBarLayout);
		desc.setTextSize(fontSize);
		body.setTextSize(fontSize);
		lister.setTextSize(fontSize);
		dist.setTextSize(fontSize);
		AbstractPlace result = placeResults.getPlace(position);
		
		if(_downloadingBitmap == null){
			int size = ProjectUtil.getPropertyIconSize();
			_downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, size, (int)(size * .75f), false);
		}
		

		// A missing thumbnail queues this position each time the row is bound, so the same
		// position can be pushed more than once.
		Bitmap bmp  = result.getThumbnail();
		if(bmp == null){
			img.setImageBitmap(_downloadingBitmap);
			if(vg != null) vg.setVisibility(View.VISIBLE);
			downloadCurrentImage(position);
		}
		else {
			img.setImageBitmap(bmp);
			if(vg != null) 
				vg.setVisibility(View.GONE); 
		}
		DisplayAttributes da = result != null? result.getDisplayAttr():null;
		String listingStatus = da != null? da.getListingstatus(): null;
		
		String status = listingStatus != null? "Status: " + listingStatus : null;
		
		desc.setText(result.getPrice());
		desc.setTypeface(Typeface.DEFAULT_BOLD);
		desc.setTextColor(textColor);
		// A non-empty listing status replaces the lister line.
		lister.setText(status != null && status.length() > 0? status : result.getLister());
		lister.setTextColor(textColor);
		dist.setText(result.getDistance());
		
		dist.setTextColor(textColor);
		
		if(result.isShowDisclaimerInSearch() && result.getDisclaimerLogo() != null)
			br.setImageBitmap(result.getDisclaimerLogo());
		else
			br.setImageDrawable(null);
		
		
		StringBuilder btext = new StringBuilder();
		btext.append(result.getStreet()).append(", ");
		btext.append(result.getCity()).append(", ");
		btext.append(result.getState()).append("\n");
		String description = result.getDescription();
		// Each "Listing" gets a line break before it, but only if the first one is not at the very
		// start; for example "3 bd Listing 5" becomes "3 bd \nListing 5".
		if(description !=null && description.indexOf("Listing")>0){
			description = description.replace("Listing", "\nListing");
		}
		btext.append(description);
		body.setText(btext.toString());
		body.setTextColor(textColor);
		
		cur.setBackgroundColor(bgColor);
		
		return cur;
	}
	
	
	/**
	 * Shares the adapter lock with the worker's empty-stack check. So a push either reaches a live
	 * worker or starts a new one, never landing on a worker that has already decided to exit.
	 */
	protected synchronized void downloadCurrentImage(int position) {
		if(largeImageDownloadThread != null && largeImageDownloadThread.isAlive()){
			imageDownloadRequest.push(position);
		}else{
			imageDownloadRequest.push(position);
			downloadInNewThread();
		}
	}

	/**
	 * Interruption is only a request: the worker sees it between downloads and then skips the
	 * refresh for an image that finished.
	 */
	public synchronized void interruptImgDownloadThread() {
		if(largeImageDownloadThread != null && largeImageDownloadThread.isAlive()){
			largeImageDownloadThread.interrupt();
		}
	}

	protected synchronized void downloadInNewThread() {
		final SearchResultsAdapter adapter = this;
		largeImageDownloadThread = new Thread(){
			public void run() {
								
				while(!isInterrupted()){
					// An empty stack ends the worker under the lock downloadCurrentImage holds, so a
					// position pushed as it ends starts a new worker.
					synchronized(adapter){
						if(imageDownloadRequest.isEmpty()){
							largeImageDownloadThread = null;
							break;
						}
					}
					int curPos = imageDownloadRequest.pop();
					byte[] image =  placeResults.getPlace(curPos).downloadThumbnail();
					// A null result or one of 10 bytes or fewer is treated as a failed download
					// and triggers no refresh.
					if(image != null && image.length > 10 && !isInterrupted()){ 
						// List refreshes must run on the UI thread, so they are posted through the
						// activity.
						searchResults.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		largeImageDownloadThread.start();
	}
	
}
