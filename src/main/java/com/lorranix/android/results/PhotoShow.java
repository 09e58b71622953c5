/*
 * Shows one property's photos in a swipeable gallery, with its address, a price/beds/baths line, a
 * disclaimer and a logo. The property arrives through the static setProperty handoff before
 * launch, and onCreate copies it into currentProperty. The gallery adapter draws a placeholder for
 * any position missing from images and pushes that position onto a request stack. A single
 * background thread pops the stack, downloads each missing photo and stores it in images. It then
 * notifies the adapter on the UI thread, which redraws the cell from the map. onPause interrupts
 * that thread.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PhotoShow extends Activity {
	protected Property currentProperty;
	/**
	 * Maps gallery position to its bitmap; the download thread writes it and getView reads it, so
	 * onCreate wraps it in a synchronized map.
	 */
	protected Map<Integer,Bitmap> images = null;
	/**
	 * Placeholder shown in every cell still loading; getView scales it once on first use and
	 * reuses it afterwards.
	 */
	protected Bitmap _downloadingBitmap = null;
	private Thread largeImageDownloadThread = null;
	/**
	 * A stack, so the position the gallery asked for last is fetched first; a position may be
	 * pushed many times, and already-downloaded ones are skipped when popped.
	 */
	private Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	private PhotoShowGalleryAdapter galleryAdapter = null;
	private int position;

	/**
	 * Static, so it is shared by every instance and holds whatever setProperty stored last.
	 */
	private static Property tempProperty;
	/*
	 * Needs to be called in order to have proper property in the PhotoShow
	 */
	public static void setProperty(Property property){
		tempProperty = property;
	}
	
	@Override
	public void onLowMemory(){
	  super.onLowMemory();
	  CrashReporter.Log("LOW MEMORY CALLED");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this
				.getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FlurryLogger.FLURRY_MILLIS);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Once the interrupted thread ends, isAlive is false, so the next request from getView
		// starts a fresh thread.
		interruptImgDownloadThread();
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    finish();
	}
	@Override
	public void onRestart(){
		super.onRestart();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returns before any content view is set, leaving the screen empty.
		if(ProjectUtil.isAppKilled(this))
			return;
		images = Collections.synchronizedMap(new HashMap<Integer,Bitmap>());
		// Always null in a new instance, so the property comes from the static handoff.
		if(currentProperty == null)
			currentProperty = tempProperty;
		
		setContentView(R.layout.photo_show);
		
		BrandingInformation brinfo = currentProperty.getBrand();
		position = this.getIntent().getIntExtra("position", 0);
		int backgroundcolor = 0;
		
		if (brinfo != null)
			backgroundcolor = brinfo.getBackgroundColor();
		else
			backgroundcolor = getResources().getColor(R.color.app_background);
		
		View screen = findViewById(R.id.screen);
		screen.setBackgroundColor(backgroundcolor);
		
		TextView tv = (TextView) findViewById(R.id.address);
		TextView priceBedsBaths = (TextView) findViewById(R.id.priceBedsBaths);
		
		String price = (currentProperty != null) ? currentProperty.getPrice()
				: null;
		DisplayAttributes d = (currentProperty != null) ? currentProperty
				.getDisplayAttr() : null;
		// Example: price "100000", beds "3", baths "2" gives "Price:100000\t3 Bed, 2 Bath"; with
		// no price the tab is skipped and only "3 Bed, 2 Bath" shows; with nothing at all the view
		// is hidden.
		StringBuilder builder = new StringBuilder();
        builder.append(price != null ? "Price:" + price : "");
        if (builder.length() > 0)
        	builder.append("\t");
        if (d != null) {
        	String beds = d.getBeds();
        	String baths = d.getBaths();
        	builder.append(beds != null ? beds + " Bed, " : "");
        	builder.append(baths != null ? baths + " Bath" : "");
        }
        if (builder.length() > 0) { 
			priceBedsBaths.setText(builder.toString());
			priceBedsBaths.setVisibility(View.VISIBLE);
        }
        else 
        	priceBedsBaths.setVisibility(View.GONE);
		
		TextView lister = (TextView)findViewById(R.id.lister);
		ImageView brLogo = (ImageView)findViewById(R.id.brLogo); 
		
		
		String address = currentProperty.getAddress();
		// An address of zero or one character shows blank; newlines become spaces to keep it on
		// one line.
		if ((address != null) && (address.length() > 1))
			tv.setText(address.replace('\n', ' '));
		else
			tv.setText("");
		
		Bitmap bmp = currentProperty.getDisclaimerLogo();
		String text = currentProperty.getDisclaimer();
		
		if (text != null)
			lister.setText(text);
		else
			lister.setText("");
		
		if (bmp != null) {
			brLogo.setImageBitmap(bmp);
			brLogo.setVisibility(View.VISIBLE);
		} else {
			brLogo.setVisibility(View.GONE);
		}
		
		Gallery g = (Gallery)findViewById(R.id.photos);
		this.galleryAdapter = new PhotoShowGalleryAdapter();
		g.setAdapter(this.galleryAdapter);
		// Selecting the start position makes the gallery request that cell's view, which queues
		// its download first.
		g.setSelection(position);
	}
	
	/**
	 * Holds the same lock as the thread's empty-stack check, so a pushed position is either seen
	 * by the running thread or starts a new one.
	 */
	private synchronized void downloadCurrentImage(int pos) {
		if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive()) {
			imageDownloadRequest.push(pos);
		} else {
			imageDownloadRequest.push(pos);
			downloadInNewThread();
		}
	}
	
	public synchronized void interruptImgDownloadThread() {
		if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive())
			largeImageDownloadThread.interrupt();
	}
	
	private synchronized void downloadInNewThread() {
		largeImageDownloadThread = new Thread() {
			public void run() {
				while (true) {
					if (isInterrupted())
						return;	
					// An empty stack ends the thread under the lock downloadCurrentImage holds, so a
					// position pushed as it ends starts a new thread.
					synchronized (PhotoShow.this) {
						if (imageDownloadRequest.isEmpty()) {
							largeImageDownloadThread = null;
							return;
						}
					}

					// Takes the most recent request.
					int curPos = imageDownloadRequest.pop();
					
					// Repeated getView calls push duplicates; a position already in the map is not
					// downloaded again.
					if (PhotoShow.this.images.get(curPos) == null && currentProperty != null) {
						
						String baseURL = currentProperty.getImageUrl(curPos);
						
						if (baseURL != null) {
							StringBuilder url = new StringBuilder(baseURL);
							// Example with DEVICE_WIDTH 480 and DEVICE_HEIGHT 800:
							// "&height=360&width=720&quality=0.6".
							url.append("&height=").append((int) (ProjectUtil.DEVICE_WIDTH *.75));
							url.append("&width=").append((int) (ProjectUtil.DEVICE_HEIGHT * .9));
							url.append("&quality=").append("0.6");
							Bitmap downloaded = DataProvider.downloadBitmap(url.toString());
							if (downloaded == null && ProjectUtil.NO_PHOTO != null) {
								downloaded = BitmapFactory.decodeByteArray(ProjectUtil.NO_PHOTO, 0, ProjectUtil.NO_PHOTO.length);
								// The fallback image is scaled to 90% of each dimension, e.g. 720
								// by 432 with the numbers above.
								downloaded = Bitmap.createScaledBitmap(downloaded, (int)(ProjectUtil.DEVICE_HEIGHT*.9),(int)( ProjectUtil.DEVICE_WIDTH*.9), false);
							}
								// A thread interrupted during the download drops the bitmap
								// instead of storing it.
								if (isInterrupted())
									return;
							 // A null stored here reads back as missing, so that cell asks for the
							 // position again on its next getView.
							 PhotoShow.this.images.put(curPos, downloaded);
							 // Adapter changes must reach the view from the UI thread.
							 PhotoShow.this.runOnUiThread(new Runnable() {
								public void run() {
									galleryAdapter.notifyDataSetChanged(); 
								}
							});					
						}
					}
				}
			}
		};
		largeImageDownloadThread.start();
	}
	
    /**
     * Adapter for the Photo Show Gallery
     */
	class PhotoShowGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (currentProperty != null)
				count = currentProperty.getImageCount();
			// Never reports zero, so the gallery always has at least one cell to show.
			if (count <= 0) count = 1;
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
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) 
				view = View.inflate(parent.getContext(), R.layout.photo_downloading_layout, null);
			
			if (_downloadingBitmap == null) {
				_downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, (int)(ProjectUtil.DEVICE_HEIGHT*0.8), (int)(ProjectUtil.DEVICE_WIDTH*0.75), false);
			}
			
			View progressbar = view.findViewById(R.id.progressBarLayout);
			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			TextView count = (TextView) view.findViewById(R.id.imageCount);
			
			// Example: pos 2 of 12 images shows "3 of 12".
			count.setText((pos+1) + " of " + getCount());
		
			Bitmap bmp = images.get(pos);
			
			if (bmp != null) {
				thumb.setImageBitmap(bmp);
				progressbar.setVisibility(View.GONE);
			} else {
				thumb.setImageBitmap(_downloadingBitmap);
				progressbar.setVisibility(View.VISIBLE);
				// Queues the missing position; the cell is redrawn once the bitmap lands in
				// images.
				PhotoShow.this.downloadCurrentImage(pos);
			}
			
	
			return view;
		}
	}

}
