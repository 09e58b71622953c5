/*
 * Shows a location's places in a branded ListView, removes two items from the inherited menu, and
 * on a tap either loads the next page or opens a place's details. The inner adapter fills each
 * row. When a row's place has no thumbnail, the row shows a placeholder and pushes its position
 * onto a shared stack. One background worker pops positions, downloads thumbnails and asks the UI
 * thread to rebind the list. The worker ends when the stack is empty, and the next push starts a
 * new one; the stack and the worker field are guarded by the adapter's lock.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.PropertyList;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class AdvancedUIPropertyList extends PropertyList {
	
	/**
	 * Holds the current download worker, or null. downloadInNewThread sets it, and the worker
	 * clears it when it finds the stack empty.
	 */
	protected Thread largeImageDownloadThread = null;
	
	/**
	 * Holds row positions waiting for a thumbnail. A Stack is last-in-first-out, so the most
	 * recently bound row is downloaded first.
	 */
	public Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	
	@Override
    protected void setupPropertyList() {
	    setContentView(R.layout.advanced_ui_property_list);
	    // With no location, an error dialog is shown and setup returns early, so no adapter or
	    // listeners are attached.
	    if (_currentLocation == null) {
	    	doAlertDialog(getString(R.string.proplist_error), true);
	    	return;
	    }
		// The location's brand is used first, then the server's brand config. The background falls
		// back to black only when both are null.
		_brandConfig = (_currentLocation!=null)?_currentLocation.getBrand():null;
		if(_brandConfig==null) {
			_brandConfig = _server.getBrandConfig();
		}
		_lv = (ListView)findViewById(R.id.ResultList); 
		_lv.setAdapter(new AdvancePropertyListAdapter(_currentLocation, _brandConfig));
		_lv.setOnItemClickListener(this);
		_lv.setVerticalScrollBarEnabled(false);
		_lv.setVerticalFadingEdgeEnabled(false);
		// A cache color hint of 0 (transparent) keeps the list from painting a solid color behind
		// rows while scrolling.
		_lv.setCacheColorHint(0);
		_lv.setBackgroundColor(_brandConfig!=null?_brandConfig.getBackgroundColor():Color.BLACK);
		addHeaderBar(true);
		_callButton = findViewById(R.id.TopBarCall);
        // The override below does nothing, so thumbnails arrive only through the adapter's per-row
        // downloads.
        backgroundThumbGet(this);
		setupButtonListeners();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The View and Refine items are dropped from the inherited menu. Removing an id that is not
	    // there has no effect.
	    boolean result = super.onCreateOptionsMenu(menu);
	    menu.removeItem(MENU_VIEW);
	    menu.removeItem(MENU_REFINE);
	    return result;
	}
	
	@Override 
	protected void backgroundThumbGet(Activity parent) {
		//do nothing..
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // Example: with 10 places loaded and 25 in total, nextpage becomes 10 and ignoreindex 11.
	    // Positions 0 to 9 open details, position 10 loads the next page, and taps on higher
	    // positions do nothing. If the total is 10 or less, or every place is loaded, nextpage
	    // stays -1 and no row loads more.
	    int ignoreindex = _currentLocation.placeCount();
	    int total = _currentLocation.getTotalPlaces();
	    int nextpage = -1;
	    if (total > 10 && ignoreindex < total) {
	    	nextpage = ignoreindex;
	    	ignoreindex += 1;
	    }
	    if (position < ignoreindex) {
	    if (position == nextpage) {
			// The page number is raised before ListGetter runs, so the fetch asks for the
			// following page.
			_searchpage = _searchpage + 1;
			new ListGetter(this).go();
	    } else {
	    	Property p = (Property)_currentLocation.getPlace(position);
	    	// The Property goes through DataDictionary under "details". The extras carry that key
	    	// as "chacheParam" along with the tapped position as "searchpos".
	    	DataDictionary.getInstance().putData("details", p);
	    	Map<String, Object> extras = new HashMap<String, Object>();
	    	extras.put("searchpos", position);
	    	extras.put("chacheParam", "details");
	    	ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras, false);	
	    }
	    }
	}
	
	/**
	 * ListAdapter for Property list.
	 */
	class AdvancePropertyListAdapter extends PropertyListAdapter {
	    
		public AdvancePropertyListAdapter(Location l, BrandingInformation _brConfig) {
			super(l, _brConfig);
		}
		
		protected View getPropertyView(int position, View convertView, Context parent) {
			// A recycled view is reused only if it has locationListLayout. A view of any other
			// layout is replaced by a freshly inflated row.
			if(convertView==null || convertView.findViewById(R.id.locationListLayout)==null) {
				convertView = View.inflate(AdvancedUIPropertyList.this, R.layout.advanced_ui_location_list_item, null);
			}
			populateLayout(position, convertView);
			return convertView;
		}
		
		private void populateLayout(int position, View adapterView) {
			ViewGroup vg = (ViewGroup)adapterView.findViewById(R.id.detailLayout);
	        // The detail block and the thumbnail are both set to this one square size on every
	        // bind.
	        final int iconSize = ProjectUtil.getPixels(120.0f);
			vg.getLayoutParams().height = iconSize;
			vg.getLayoutParams().width = iconSize;
			final ImageView img = (ImageView)adapterView.findViewById(R.id.ResultThumbnail);
			final View progressLayout = adapterView.findViewById(R.id.progressBarLayout);
			TextView price = (TextView)adapterView.findViewById(R.id.price);
			TextView street = (TextView)adapterView.findViewById(R.id.street);
			TextView cityState = (TextView)adapterView.findViewById(R.id.cityState);
			TextView listingId = (TextView)adapterView.findViewById(R.id.listingId);
			TextView beds = (TextView)adapterView.findViewById(R.id.beds);
			TextView baths = (TextView)adapterView.findViewById(R.id.baths);
			TextView sqft = (TextView)adapterView.findViewById(R.id.sqft);
			TextView lister = (TextView)adapterView.findViewById(R.id.ResultLister);
			ImageView br = (ImageView)adapterView.findViewById(R.id.ResultBRLogo);
			TextView dist = (TextView)adapterView.findViewById(R.id.ResultDistance);
			TextView unitView = (TextView)adapterView.findViewById(R.id.unit);
			
			AbstractPlace result = _currentLocation.getPlace(position);

			String priceStr = result.getPrice();
			String unit = (result!=null)?result.getUnit():null;

			if(unit!=null && unit.length()>0) {
				unitView.setText("Unit " + unit);
				unitView.setVisibility(View.VISIBLE);
			} else {
				unitView.setVisibility(View.GONE);
			}
			
			
			// Short indicators are used when present. Long ones are used only when the short set
			// is null, so an empty short set does not fall back.
			Indicators indicators = result.getShortIndicators();
			if(indicators==null) {
				indicators = result.getLongIndicators();
			}
			Collection<Indicator> listIndicators = null;
			if(indicators!=null) {
		 		listIndicators = indicators.getIndicators();
			}
			// make all indicator icons invisible
			View ivOh = adapterView.findViewById(R.id.openHouse);
			View ivPr = adapterView.findViewById(R.id.priceReduced);
			View ivNl = adapterView.findViewById(R.id.newListing);
			// All three icons are hidden first because a recycled row may still show icons from
			// another place.
			ivOh.setVisibility(View.GONE);
			ivPr.setVisibility(View.GONE);
			ivNl.setVisibility(View.GONE);
			
			// get indicators and display appropriate icon
			if(listIndicators!=null && listIndicators.size()>0) {
				for(Indicator indicator : listIndicators) {
					if("PR".equalsIgnoreCase(indicator.getType())) {
						RelativeLayout.LayoutParams parms;
						// When the price text contains a hyphen, the price-reduced icon goes below
						// the price; otherwise it goes to its right.
						if(priceStr.contains("-")) {
							parms = (RelativeLayout.LayoutParams)ivPr.getLayoutParams(); 
							parms.addRule(RelativeLayout.BELOW, price.getId());
						} else {
							parms = (RelativeLayout.LayoutParams)ivPr.getLayoutParams();
							parms.addRule(RelativeLayout.RIGHT_OF, price.getId());
						}
						ivPr.setLayoutParams(parms);
						ivPr.setVisibility(View.VISIBLE);
					}
					else if("NL".equalsIgnoreCase(indicator.getType())) {
						ivNl.setVisibility(View.VISIBLE);
					}
					else if("OH".equalsIgnoreCase(indicator.getType())) {
						ivOh.setVisibility(View.VISIBLE);
					}
				}
			}
			// A missing thumbnail shows the downloading bitmap and the progress layout, then
			// queues this position. A row bound several times before its download finishes is
			// pushed once per bind. The rebind the worker triggers shows whatever getThumbnail
			// returns at that point.
			if (result.getThumbnail() == null) {
				img.getLayoutParams().height = iconSize;
				img.getLayoutParams().width = iconSize;
	    		img.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
				if (progressLayout != null) {
					progressLayout.setVisibility(View.VISIBLE);
				}
	    		downloadCurrentImage(position);
	    	}
	    	else {
	    		img.getLayoutParams().height = iconSize;
				img.getLayoutParams().width = iconSize;
	    		img.setImageBitmap(result.getThumbnail());
	    		if (progressLayout != null) {
	    			progressLayout.setVisibility(View.GONE);
	    		}
	    	}
			price.setText(result.getPrice());
			street.setText(result.getStreet());
			cityState.setText(result.getCity()+", "+result.getState());

			final DisplayAttributes d = result.getDisplayAttr();

			// The description is kept only when there are no display attributes. It is used later
			// in the beds slot.
			final String multiUnits = d==null?result.getDescription():null;

			ListingId li = d!=null?d.getListingid():null;
			String bedsStr = d!=null?d.getBeds():null; 
			String bathsStr = d!=null?d.getBaths():null;
			String sqftStr = d!=null?d.getSqft():null;
						
			if(li!=null) {
				String label = li.getLabel();
				// A non-empty label is followed by a space, so label "MLS#" and value "123" give
				// "MLS# 123". With no label the prefix is "Listing Id: ". With no listing id at
				// all, the view stays visible with empty text.
				listingId.setText( (label!=null && label.length()>0?(label + " "):"Listing Id: ") + li.getValue());
				listingId.setVisibility(View.VISIBLE);
			} else {
				listingId.setText("");
				listingId.setVisibility(View.VISIBLE);
			}
			if(bedsStr!=null) {
				beds.setText(bedsStr!=null?(bedsStr + " Bed"):"");
				beds.setVisibility(View.VISIBLE);
			}else {
				beds.setVisibility(View.GONE);
			}
			if(bathsStr!=null) {
				baths.setText(bathsStr + " Bath");
				baths.setVisibility(View.VISIBLE);
			}else {
				baths.setVisibility(View.GONE);
			}
			if(sqftStr!=null) {
				sqft.setText(sqftStr + " Sq.ft.");
				sqft.setVisibility(View.VISIBLE);
			}else {
				sqft.setVisibility(View.GONE);
			}

			// When both beds and baths are missing, the beds view shows the description instead.
			// That can only happen when there are no display attributes, since multiUnits is null
			// otherwise.
			if(bedsStr==null && bathsStr==null) {
				if (multiUnits!=null && multiUnits.length()>0) {
					beds.setText(multiUnits);
					beds.setVisibility(View.VISIBLE);
				}
			}
			
			// A listing status from the display attributes wins over the lister: "Active" shows as
			// "Status: Active". The lister appears only when there is no status.
			final String listingStatus = result!=null?(d!=null?d.getListingstatus():null):null;
			final String status = listingStatus!=null?("Status: "+listingStatus):null;
			final String listerStr = (status!=null)?status:result.getLister();
			if(listerStr!=null) {
				lister.setText(listerStr);
				lister.setVisibility(View.VISIBLE);
			}else {
				lister.setVisibility(View.GONE);
			}
			// The logo is shown only when the place asks for a disclaimer in search and has a logo
			// bitmap.
			if (result.isShowDisclaimerInSearch() && result.getDisclaimerLogo()!=null) {
				br.setImageBitmap(result.getDisclaimerLogo());
				br.setVisibility(View.VISIBLE);
			} else {
				br.setVisibility(View.GONE);
			}
			dist.setText(result.getDistance());
		}

		// download image of current index if not already downloaded. Push the index into the request queue.
		protected synchronized void downloadCurrentImage(int position) {
			// Runs under the adapter's lock, the same lock the worker takes when it checks for an
			// empty stack. A new worker starts when there is none or the previous one has
			// finished; otherwise the position is only queued.
			if(largeImageDownloadThread==null || !largeImageDownloadThread.isAlive()) {
				// new request - start a thread
				imageDownloadRequest.push(position);
				downloadInNewThread();
				
			} else {
				// push current index
				imageDownloadRequest.push(position);
			}
		}
		
		public synchronized void interruptImgDownloadThread() {
			// The worker checks its interrupt flag at the top of each loop and before asking for a
			// refresh. A download already in progress therefore finishes, but its refresh is
			// skipped.
			if(largeImageDownloadThread!=null && largeImageDownloadThread.isAlive()) {
				// interrupt current download
				largeImageDownloadThread.interrupt();
			}
		}
		
		protected void downloadInNewThread() {
			final AdvancePropertyListAdapter adapter = this;
			largeImageDownloadThread = new Thread() {
				@Override
				public void run() {
					// The thumbnail size is read once per worker, not once per download.
					final int imageSize = ProjectUtil.getPropertyIconSize();
					while(!isInterrupted()) {
						// An empty stack ends the worker under the lock downloadCurrentImage holds,
						// so a position pushed as it ends starts a new worker.
						synchronized(adapter) {
							if(imageDownloadRequest.isEmpty()) {
								largeImageDownloadThread = null;
								break;
							}
						}
						int curPos = imageDownloadRequest.pop();
						// The bytes are not used here; a non-null result only triggers a refresh.
						// A null result moves on to the next position without refreshing.
						byte[] b = _currentLocation.getPlace(curPos).downloadThumbnail(imageSize, 0);
						if( b != null && !isInterrupted()) {
							// notifyDataSetChanged is posted to the UI thread because the adapter
							// must not be changed from the worker thread. It rebinds all visible
							// rows, not just curPos.
							runOnUiThread(new Runnable() {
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
}
