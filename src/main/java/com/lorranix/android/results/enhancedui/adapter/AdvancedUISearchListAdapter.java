/*
 * Binds each entry of a PlaceResults to a row inflated from an advanced list-item layout. Each row
 * shows a square thumbnail, price and address, indicator badges, listing and size details, a
 * status or lister line, a disclaimer logo and the distance. The row count is just the place
 * count, so unlike the parent no navigation or disclaimer rows appear. A row with no thumbnail
 * shows a placeholder and queues its position through the inherited downloadCurrentImage. The
 * overridden downloadInNewThread drains that stack on a background thread and posts a list refresh
 * to the UI thread after each image it gets.
 */
package com.lorranix.android.results.enhancedui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.view.SearchResultsAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.Collection;
import java.util.Iterator;

public class AdvancedUISearchListAdapter extends SearchResultsAdapter{
	
	public AdvancedUISearchListAdapter(Activity searchResults, PlaceResults places, BrandingInformation _brConfig){
		super(searchResults, places, _brConfig);
		this.placeResults = places;
	}
	@Override
	public int getCount() {
		// A null result set gives zero rows; no extra rows are counted for a disclaimer or for
		// loading more places.
		return placeResults!=null?placeResults.placeCount():0;
	}
	
	
	@Override
	public Object getItem(int position) {
		return placeResults.getPlace(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View recycleview, ViewGroup parent) {
		// A recycled row is reused without checking its layout, unlike the parent, which checks
		// for the thumbnail view.
		if(recycleview == null){
			recycleview = View.inflate(searchResults, R.layout.advanced_ui_location_list_item, null);
		}
		
		populateLayout(position, recycleview);
		
		return recycleview;
	}
	
	private void populateLayout(int position, View recycleview) {
		ViewGroup vg = recycleview.findViewById(R.id.detailLayout);
		// The same converted size sets both the detail container and the thumbnail, so rows keep
		// one square image area.
		int iconSize = ProjectUtil.getPixels(120);
		vg.getLayoutParams().height = iconSize; 
		vg.getLayoutParams().width = iconSize;

		ImageView img = recycleview.findViewById(R.id.ResultThumbnail);
		View progressLayout = recycleview.findViewById(R.id.progressBarLayout);
		TextView price = recycleview.findViewById(R.id.price);
		TextView street = recycleview.findViewById(R.id.street);
		TextView cityState = recycleview.findViewById(R.id.cityState);
		
		TextView listingId = recycleview.findViewById(R.id.listingId);
		TextView beds = recycleview.findViewById(R.id.beds);
		TextView baths = recycleview.findViewById(R.id.baths);
		TextView sqft = recycleview.findViewById(R.id.sqft);
		
		TextView lister = recycleview.findViewById(R.id.ResultLister);
		ImageView br = recycleview.findViewById(R.id.ResultBRLogo);
		TextView dist = recycleview.findViewById(R.id.ResultDistance);
		AbstractPlace result = placeResults.getPlace(position);
		String priceStr = result.getPrice();
		Indicators indicators = result.getShortIndicators();
		Collection<Indicator> listIndicators=null; 
		if(indicators!=null){
			listIndicators = indicators.getIndicators();
		}
		
		
		
		View ivOh = recycleview.findViewById(R.id.openHouse);
		View ivPr = recycleview.findViewById(R.id.priceReduced);
		View ivNl = recycleview.findViewById(R.id.newListing);
		
		
		// Badges are hidden first because a recycled row may still show badges from an earlier
		// place; only this place's indicators turn them back on.
		ivOh.setVisibility(View.GONE);
		ivPr.setVisibility(View.GONE);
		ivNl.setVisibility(View.GONE);
		
		if(listIndicators!=null && listIndicators.size()>0){
			
			for (Iterator iterator = listIndicators.iterator(); iterator.hasNext();) {
				Indicator indicator = (Indicator) iterator.next();
				// Type codes are compared without regard to case and unknown types are ignored;
				// the PR badge also gets the indicator's message, so that view must be a TextView
				// or the cast fails.
				if("PR".equalsIgnoreCase(indicator.getType())){
					((TextView)ivPr).setText(indicator.getMessage());
					ivPr.setVisibility(View.VISIBLE);
				}else if("NL".equalsIgnoreCase(indicator.getType())){
					ivNl.setVisibility(View.VISIBLE);
				}else if("OH".equalsIgnoreCase(indicator.getType())){
					ivOh.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Either branch sets the same square size; only a missing thumbnail shows the progress
		// view and queues a download for this position.
		if(result.getThumbnail()==null){
			
			img.getLayoutParams().height = iconSize; 
			img.getLayoutParams().width = iconSize;
			
			img.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
			if(progressLayout!=null){
				progressLayout.setVisibility(View.VISIBLE);
			}
			downloadCurrentImage(position);
		}else{
			img.getLayoutParams().height = iconSize; 
			img.getLayoutParams().width = iconSize;
			img.setImageBitmap(result.getThumbnail());
			if(progressLayout!=null){
				progressLayout.setVisibility(View.GONE);
			}
		}
		
		
		price.setText(priceStr);
		street.setText(result.getStreet());
		cityState.setText(result.getCity()+", "+result.getState());
		
		
		
		DisplayAttributes displayAttr= result.getDisplayAttr();
		String desc= null;
		if(displayAttr == null){
			desc = result.getDescription();
		}
		ListingId listing = null;
		String beds_value = null;
		String baths_value = null;
		String sqft_value = null;
		String multiUnits = null;
		if(displayAttr != null){
			listing = displayAttr.getListingid();
			beds_value= displayAttr.getBeds();
			baths_value = displayAttr.getBaths();
			sqft_value = displayAttr.getSqft();
		}
		// The description is read whether or not display attributes exist, and it feeds the beds
		// fallback below.
		if(result !=null){
			multiUnits = result.getDescription();
		}
		
		// The description is cut at "Listing" and then at "MLS #", keeping only the text before
		// them; for example "3 Units MLS # 77" becomes "3 Units ".
		if(multiUnits!=null){
			int index = multiUnits.indexOf("Listing");
			
			if(index>-1){
				multiUnits = multiUnits.substring(0,index);
			}
			
			index = multiUnits.indexOf("MLS #");
			
			if(index>-1){
				multiUnits = multiUnits.substring(0,index);
			}
		}
		
		
		if(listing!=null){
			String labelStr = listing.getLabel();
			 // A null or empty label falls back to "Listing Id: "; otherwise a space is added, so
			 // label "MLS" with value "42" shows "MLS 42".
			 labelStr = labelStr!=null && labelStr.length()>0?labelStr+" " : "Listing Id: ";
			 listingId.setText(labelStr+listing.getValue());
			listingId.setVisibility(View.VISIBLE);
		}else{
			// With no listing id the view is emptied but stays visible.
			listingId.setText("" );
			listingId.setVisibility(View.VISIBLE);
		}
		
		if(beds_value!=null){
			beds.setText(beds_value!=null?beds_value+" Bed":"");
			beds.setVisibility(View.VISIBLE);
		}else{
			beds.setVisibility(View.GONE);
		}
		if(baths_value!=null){
			baths.setText(baths_value+" Bath");
			baths.setVisibility(View.VISIBLE);
		}else{
			baths.setVisibility(View.GONE);
		}
		if(sqft_value!=null){
			sqft.setText(sqft_value+" Sq.ft.");
			sqft.setVisibility(View.VISIBLE);
		}else{
			sqft.setVisibility(View.GONE);
		}
		// When both beds and baths are missing, the trimmed description goes into the beds view;
		// if it is empty, the beds view keeps the state set above.
		if(beds_value==null && baths_value==null){
			if(multiUnits!=null && multiUnits.length()>0){
				beds.setText(multiUnits);
				beds.setVisibility(View.VISIBLE);
			}
		}
		
			
			DisplayAttributes displayAttr1 = result!=null?result.getDisplayAttr():null;
			String listingStatus = displayAttr1!=null?displayAttr1.getListingstatus():null;
			
			String status = listingStatus!=null?"Status: "+listingStatus:null;
			// Listing status wins over the lister, for example "Status: Active"; if both are null
			// the view is hidden.
			String lister_value = status!=null?status:result.getLister();
			
			if(lister_value!=null){
				lister.setText(lister_value) ;
				lister.setVisibility(View.VISIBLE);
			}else{
				lister.setVisibility(View.GONE);
			}
			
			// The logo shows only when the place asks for it in search and has one.
			if(result.isShowDisclaimerInSearch() && result.getDisclaimerLogo()!=null){
				br.setImageBitmap(result.getDisclaimerLogo());
				br.setVisibility(View.VISIBLE);
			}else
				br.setVisibility(View.GONE);
			
			
			
			dist.setText(result.getDistance());
			
			
			
	}
	
	@Override
	protected void downloadInNewThread() {
		final AdvancedUISearchListAdapter adapter = this;
		largeImageDownloadThread = new Thread(){
			public void run() {
				int imageSize = ProjectUtil.getPropertyIconSize();
				while(imageDownloadRequest.size() > 0 && !isInterrupted()){
					int curPos = imageDownloadRequest.pop();
					AbstractPlace place = placeResults != null && placeResults.placeCount() > curPos ? placeResults.getPlace(curPos) : null;
					byte[] image =  place != null ? place.downloadThumbnail(imageSize, 0) : null;
					if(image != null && !isInterrupted()){ 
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
