/*
 * Turns a Location's places into list rows: one property row per place, followed by a navigation
 * row, a disclaimer row, or both. Colors come from the branding when there is one and otherwise
 * default to black background and white text. Property rows show the thumbnail the place already
 * holds, or a shared scaled placeholder with a progress view. No downloads are started here.
 */
package com.lorranix.android.results.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.util.ProjectUtil;

public class PropertyListAdapter extends AbstractResultAdapter{
	/**
	 * Built lazily on the first property row and reused for every later row of this adapter.
	 */
	protected Bitmap _downloadingBitmap;
	private final Location _currentLocation;
	public PropertyListAdapter(Location location, BrandingInformation _brConfig){
		_currentLocation = location;
		_currentBrand = _brConfig;
		// Without branding, the colors are opaque black for the background and opaque white for
		// text (ARGB).
		this.bgColor = _currentBrand!= null ? _currentBrand.getBackgroundColor() : 0xFF000000;
		this.textColor = _currentBrand!= null ? _currentBrand.getTextColor() : 0xFFFFFFFF;
	}
	
	@Override
	public int getCount() {
		// One or no places adds one row. More places than are loaded adds two rows, navigation and
		// disclaimer. Otherwise one row is added. For example 10 of 25 loaded gives 12 rows, 25 of
		// 25 gives 26, and 1 of 25 gives 2.
		int propcount = _currentLocation.placeCount();
		if(propcount <= 1) 
			propcount += 1;
		else if(propcount < _currentLocation.getTotalPlaces()){
			propcount += 2;
		}
		else 
			propcount += 1;
		return propcount;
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
		// When the location is not full, the row right after the places is navigation and the next
		// is the first place's disclaimer. When it is full, that row is the disclaimer.
		if(!_currentLocation.isFull()){ //Adding extra place for navigation view
			if(position == _currentLocation.placeCount())
				return getNavView(parent.getContext());
			else if(position == _currentLocation.placeCount() + 1) 
				return getDisclaimerView(_currentLocation.getPlace(0).getDisclaimer(),
						 _currentLocation.getPlace(0).getDisclaimerLogo(), parent.getContext());//Disclaimer View
		}
		else{ //Disclaimer View placed
			if(position == _currentLocation.placeCount()){
				// A location without places has no disclaimer to show.
				AbstractPlace first = _currentLocation.getPlace(0);
				return getDisclaimerView(first != null ? first.getDisclaimer() : null,
						 first != null ? first.getDisclaimerLogo() : null, parent.getContext());
			}
		}
		// Every other position is treated as a property index.
		return getPropertyView(position, recycleview, parent.getContext());
	}

	protected View getPropertyView(int position, View convertView, Context parent) {
		AbstractPlace prop = _currentLocation.getPlace(position);
		int fontSize = ProjectUtil.getPropertyListFontHeight();
		
		// A recycled view is reused only if it has a thumbnail view, because navigation or
		// disclaimer views may be handed back for this position.
		View cur = convertView != null && convertView.findViewById(R.id.ResultThumbnail) != null  ? 
								convertView : View.inflate(parent, R.layout.individual_result, null);
		
		cur.setBackgroundColor(bgColor);
		ImageView img = cur.findViewById(R.id.ResultThumbnail);
		ImageView br = cur.findViewById(R.id.ResultBRLogo);
		TextView desc = cur.findViewById(R.id.ResultDescription);
		TextView body = cur.findViewById(R.id.ResultBody);
		TextView lister = cur.findViewById(R.id.ResultLister);
		View vg = cur.findViewById(R.id.progressBarLayout);
		desc.setTextSize(fontSize);
		body.setTextSize(fontSize);
		lister.setTextSize(fontSize);
		desc.setTextColor(textColor);
		body.setTextColor(textColor);
		lister.setTextColor(textColor);
		
		int size = ProjectUtil.getPropertyIconSize();
		if(_downloadingBitmap == null){
			// The placeholder is icon size wide and three quarters as tall, so size 100 gives 100
			// by 75 pixels.
			_downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, size, (int)(size * .75f), false);
		}
		// The image view is forced square whatever the bitmap's aspect ratio.
		img.getLayoutParams().height = size; 
		img.getLayoutParams().width = size;
		
		if(prop.getThumbnail() == null){
			img.setImageBitmap(_downloadingBitmap);
			if(vg != null) 
				vg.setVisibility(View.VISIBLE);
		}
		else {
			img.setImageBitmap(prop.getThumbnail());
			if(vg != null) 
				vg.setVisibility(View.GONE); 
		}
		
		// The logo view may be absent from the layout; when present it is cleared unless shown, so
		// a recycled row never keeps another place's logo.
		if(prop.isShowDisclaimerInSearch() && prop.getDisclaimerLogo() != null && br != null)
			br.setImageBitmap(prop.getDisclaimerLogo());
		else if(br != null)
			br.setImageDrawable(null);
		
		
		desc.setText(prop.getPrice());
		lister.setText(prop.getLister());
		// The unit is added on its own line only when it is not blank after trimming, for example
		// "12 Main St\nUnit 4B".
		if(prop.getUnit() != null && !"".equals(prop.getUnit().trim()))
			body.setText(prop.getAddress() + "\nUnit " + prop.getUnit());
		else
			body.setText(prop.getAddress());
		
		return cur;
	}
	private View getNavView(Context parent){
		// The total label sits top-left, "x of y" goes below it and "More Properties" to its
		// right. The fixed ids exist so the RelativeLayout rules can point at the first label.
		LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(parent);
		int fontSize = ProjectUtil.getPropertyListFontHeight();
		TextView tv = new TextView(parent);
		tv.setText(_currentLocation.getTotalPlaces() +  " Properties");
		tv.setTextSize(fontSize);
		tv.setTextColor(_currentBrand!= null ? _currentBrand.getTextColor() : Color.WHITE);
		tv.setId(23498);
		tv.setPadding(5, 0, 0, 0);
		rl.addView(tv);
		layout.addRule(RelativeLayout.BELOW, tv.getId());
		
		TextView tv2 = new TextView(parent);
		tv2.setText(_currentLocation.placeCount() + " of " + _currentLocation.getTotalPlaces());
		tv2.setTextSize(fontSize);
		tv2.setTextColor(_currentBrand!= null ? _currentBrand.getTextColor() : Color.WHITE);
		tv2.setId(92873);
		tv2.setPadding(5, 0, 0, 0);
		rl.addView(tv2, layout);
		
		
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		tv = new TextView(parent);
		tv.setText("More Properties");
		tv.setTextSize(fontSize);
		tv.setTextColor(_currentBrand!= null ? _currentBrand.getTextColor() : Color.WHITE);
		tv.setPadding(75, 10, 0, 0);
		rl.addView(tv, layout);
		rl.setBackgroundColor(_currentBrand!= null ? _currentBrand.getBackgroundColor() : Color.BLACK);
		return rl;
	}
	

	
}
