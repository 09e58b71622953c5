/*
 * Models a place that holds an address, price, coordinates, a thumbnail, an image gallery and a
 * fixed-capacity array of child places, with each child pointing back to its parent and its slot.
 * Children go in through addPlace or replace once setMax or a subclass has set the capacity, and
 * subclasses supply needsData, forwardFill and reverseFill to load them. Thumbnails and gallery
 * images are fetched as raw bytes through DataProvider, with size and quality parameters appended
 * to the URL, and are decoded into Bitmaps only when read. Disclaimer logos, map icons and the
 * currency formatter are static, so all instances share one of each.
 */
package com.lorranix.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicators;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractPlace implements Cloneable{
	protected List<String> _imageList;
	protected List<byte[]> _bitmapList;
	/**
	 * Keyed by the bare logo URL, without the size suffix; shared by every place and wiped whole
	 * once it holds more than LOGO_CAPACITY entries.
	 */
	protected static final Map<String,Bitmap> _disclaimerLogos = new HashMap<String,Bitmap>();
	/**
	 * Keyed by icon URL and shared by every place; nothing here ever removes entries, so it grows
	 * with each distinct icon.
	 */
	protected static final Map<String,Bitmap> _mapIcons = new HashMap<String,Bitmap>();
	private static final int LOGO_CAPACITY = 7;	
	protected String _thumbUrl;
	protected byte[] _thumbnail;
	protected String _description;	
	protected double _latitude,_longitude;
	protected String _lister;
	protected String _myMapIcon;
	/**
	 * Created by the first constructor call and then reused by every instance in formatAsCurrency.
	 */
	protected static DecimalFormat _dollarFormat;
	protected String _phoneNumber;
	protected String _price;
	protected String _street,_state,_city,_zip;
	protected String _unit;
	protected String _disclaimer;
	protected String _recipLogoUrl;
	protected String _distance;	
	/**
	 * Allocated lazily at _maxCapacity by addPlace or replace; changing _maxCapacity later does
	 * not resize it.
	 */
	protected AbstractPlace[] _subPlaces;
	/**
	 * Next free slot for addPlace; replace never moves it, so it counts appended children only.
	 */
	protected int _lastIndex = 0;	
	public int _maxCapacity;	//subplaces array initial capacity
	public AbstractPlace _parent;
	public int _myIndex = 0;	//index in parent subplaces array
	
	public static final String QUALITY = "0.6"; //image quality
	public static final String THUMBNAIL_QUALITY = "0.6"; 
	public static final float IMAGE_HEIGHT_RATIO = 0.75f;
private BrandingInformation brand;

public BrandingInformation getBrand() {
	return brand;
}

public void setBrand(BrandingInformation brand) {
	this.brand = brand;
}

protected DisplayAttributes displayAttr = null;

	protected Indicators shortIndicators = null;

	public Indicators getShortIndicators() {
	return shortIndicators;
}

public void setShortIndicators(Indicators shortIndicators) {
	this.shortIndicators = shortIndicators;
}

	protected Indicators longIndicators = null;

	public Indicators getLongIndicators() {
	return longIndicators;
}

public void setLongIndicators(Indicators longIndicators) {
	this.longIndicators = longIndicators;
}
	
	protected boolean showDisclaimerInSearch;	

	public DisplayAttributes getDisplayAttr() {
		return displayAttr;
	}

	public void setDisplayAttr(DisplayAttributes displayAttr) {
		this.displayAttr = displayAttr;
	}

	/**
	 * The shared formatter is built only on the first construction. The pattern's leading $
	 * becomes a literal prefix, so 1234567 formats as $1,234,567.
	 */
	public AbstractPlace(){
		if (_dollarFormat == null){
			_dollarFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
			_dollarFormat.applyPattern("$###,###,###");
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the child array, the image
		// lists and the thumbnail bytes with its source.
		return super.clone();
	}

	public abstract boolean needsData();
	
	public boolean isShowDisclaimerInSearch() {
		return showDisclaimerInSearch;
	}

	public void setShowDisclaimerInSearch(boolean showDisclaimerInSearch) {
		this.showDisclaimerInSearch = showDisclaimerInSearch;
	}

	/***************************************************************************
	 * Public methods ********************************************************** *
	 * *********************************************************************
	 */
	// copy the commonly shared data
	public void copyFrom(AbstractPlace loc){
		// getters return "" for nulls, so this copy never stores a null description. Distance and
		// description are copied as stored, already formatted. A missing distance leaves this
		// place's current distance unchanged.
		setAddress(loc.getStreet(), loc.getCity(), loc.getState(), loc.getZip());
		if (loc._distance != null) _distance = loc._distance;
		setPrice(loc.getPrice());
		setDisclaimer(loc.getDisclaimer());
		_description = loc.getDescription();
		setLister(loc.getLister());
		setPlaceCoordinates(loc.getLatitude(), loc.getLongitude());
		// Goes through the setter, so an icon URL not yet in the shared cache is downloaded during
		// the copy.
		setMapIcon(loc._myMapIcon);
		setThumbnail(loc._thumbUrl);	
		// Display attributes and both indicator sets are shared by reference, not duplicated.
		setDisplayAttr(loc.getDisplayAttr());
		setLongIndicators(loc.getLongIndicators());
		setShortIndicators(loc.getShortIndicators());
		
		// A fresh array means the two places never share thumbnail bytes; with no source
		// thumbnail, this place keeps its own.
		if (loc._thumbnail != null) {
			_thumbnail = new byte[loc._thumbnail.length];
			System.arraycopy(loc._thumbnail, 0, _thumbnail, 0, loc._thumbnail.length);
		}
		_recipLogoUrl = loc._recipLogoUrl;
		showDisclaimerInSearch = loc.showDisclaimerInSearch;
	}
		
	public void copyThumbnail(AbstractPlace p)
	{
		// Precondition: p must already hold thumbnail bytes, since a null array there throws
		// NullPointerException.
		_thumbnail = new byte[p._thumbnail.length];
		System.arraycopy(p._thumbnail, 0, _thumbnail, 0, p._thumbnail.length);
	}
	
	public void addPlace(AbstractPlace p){
		// Capacity must be set before the first add, because the array is sized only once; with
		// the default capacity of 0, every later add is dropped.
		if (_subPlaces == null)
			_subPlaces = new AbstractPlace[_maxCapacity];
		// Null children and adds past capacity are ignored without any signal, e.g. with capacity
		// 3 the fourth add leaves the array unchanged.
		if (p != null && _lastIndex < _maxCapacity) {
			p._parent = this;
			p._myIndex = _lastIndex;
			_subPlaces[_lastIndex] = p;
			_lastIndex++;
		}
	}
	
	public void replace(int position,AbstractPlace p){
		if (_subPlaces == null)
			_subPlaces = new AbstractPlace[_maxCapacity];
		// Any slot inside the array may be written, including ones never appended; _lastIndex
		// stays as it is, so placeCount can exceed it.
		if (p != null && position >= 0 && position < _subPlaces.length) {
			p._parent = this;
			p._myIndex = position;
			_subPlaces[position] = p;
		}
	}
	
	public boolean isEmpty(){
		// Based on the appended count, so slots filled only through replace do not make it
		// non-empty.
		return (_subPlaces == null || _lastIndex < 1 || _maxCapacity < 1);
	}
	
	public boolean isFull(){
		// True only after exactly _maxCapacity successful appends.
		return (_subPlaces != null && _lastIndex == _maxCapacity);
	}

	public int placeCount() {
		int count = 0;
		if (_subPlaces != null) {
			// Counts occupied slots anywhere in the array, including children placed by replace at
			// any position.
			for (AbstractPlace p : _subPlaces) {
				if (p != null)
					count++;
			}
		}
		return count;
	}

	public AbstractPlace getPlace(int i) {
		// Gives null when the array is unallocated, when the index is at or above capacity, or
		// when the slot is empty.
		return(_subPlaces == null 
				|| i >= _maxCapacity ? null : _subPlaces[i]);
	}
	
	public void addImage(String url){
		if (_imageList == null){
			// Created on the first add as a synchronized list; the order of adds defines the
			// indices used by fetchImages and downloadImageBitmap.
			_imageList = Collections.synchronizedList(new ArrayList<String>());
		}
		_imageList.add(url);
	}
	
	/***************************************************************************
	 * Setters	************************************************************* 
	 * *********************************************************************
	 */
	public void setAddress(String streetarg, String cityarg, 
							String statearg, String ziparg){	
		_street = streetarg;
		_state = statearg;
		_city = cityarg;
		_zip = ziparg;
	}
	
	public void setPlaceCoordinates(double lat,double lon){
		_latitude = lat;
		_longitude = lon;
	}
		
	public void setListingOffice(String office){
		_lister = office;
	}
	
	public void setDisclaimer(String txt){		
		// Null is stored as empty text.
		_disclaimer = (txt == null ? "" : txt);
	}
	
	public void setDisclaimerLogo(String logourl){
		_recipLogoUrl = logourl;
		// The URL is recorded even when it is null or the download fails; a failed download caches
		// nothing, so the next call with the same URL tries again.
		if (!_disclaimerLogos.containsKey(logourl) && logourl != null){			
			//perform cleanup if map is too big
			if (_disclaimerLogos.size() > LOGO_CAPACITY){
				_disclaimerLogos.clear();
			}
			// The request adds the logo size suffix, while the cache key stays the bare URL.
			Bitmap bm = DataProvider.downloadBitmap(logourl + ProjectUtil.getBRLogoSize());
			if (bm != null){
				_disclaimerLogos.put(logourl, bm);
			}
		}
	}

	public void setPrice(String price){
		_price = price;
	}
	
	public void setDistance(String d){
		// Keeps the first three characters and appends a unit, e.g. 2.514 becomes 2.5 mi and 7
		// becomes 7 mi; null or blank input leaves the old distance.
		if (d != null && d.trim().length() > 0) {
			int i = 3;
			_distance = d.substring(0, d.length() <= i ? d.length() : i)
					    + " mi";
		}
	}

	public void setCallNumber(String num){
		_phoneNumber = num;
	}
	
	public void setLister(String src){
		_lister = src;
	}
	
	public void setMax(int max){
		_maxCapacity = max;
	}
	
	public void setDescription(String desc){
		// Requires non-null text. When Listing first appears at index 2 or later, every occurrence
		// gets a leading space, e.g. MLSListing becomes MLS Listing; at index 0 or 1 the text is
		// kept as is.
		if (desc.indexOf("Listing") > 1)
			_description = desc.replace("Listing", " Listing");
		else
			_description = desc;
	}
	
	public void setThumbnail(String img){
		_thumbUrl = img;
	}
	
	public byte[] downloadThumbnail() {
		int size = ProjectUtil.getPropertyIconSize();
		// Height is three quarters of the icon size, e.g. a size of 200 requests 150 high by 200
		// wide.
		return downloadThumbnail((int)(size * IMAGE_HEIGHT_RATIO),size);
	}

	public byte[] reDownloadThumbnail(int height, int width) {
		// Dropping the cached bytes makes the length check in downloadThumbnail fetch again.
		_thumbnail = null;
		return downloadThumbnail(height,width);
	}
	
	//download the thumbnail
	public byte[] downloadThumbnail(int height, int width) {
		byte[] rawimg = null;
		// Downloads when a URL is set and the cached bytes are missing or under 100 bytes long;
		// otherwise the last branch returns the cached bytes.
		if (_thumbUrl != null
				&& (_thumbnail == null || _thumbnail.length < 100)) {
			StringBuilder imgurl = new StringBuilder(_thumbUrl)
					.append("&height=")
					.append(height)
					.append((width > 0 ? "&width=" + width : ""))
					.append("&quality=")
					.append(THUMBNAIL_QUALITY);

			// Stops after the first non-empty result or after two attempts.
			for (int i = 0; i < 2
					&& (rawimg == null || rawimg.length == 0); i++) {
				// no thumbnail found, try at least twice
				rawimg = DataProvider.downloadBitmapBytes(imgurl.toString());
			}

			// Any result of 10 bytes or fewer is replaced by the placeholder image, but the method
			// still returns the raw download, which may then be null or short.
			if (rawimg != null && rawimg.length > 10) {
				_thumbnail = rawimg;
			} else {
				_thumbnail = ProjectUtil.NO_PHOTO;
			}
		} else if (_thumbUrl == null) {
			// fall back to the generic property image action
			setThumbnail(DataProvider._baseUrl
					+ "PropertyImage.action?");
			return downloadThumbnail(height,width);
		} else {
			rawimg = _thumbnail;
		}
		return rawimg;
	}
	
	public void setMapIcon(String url){
		_myMapIcon = url;
		// Downloads only the first time a URL is seen; a failed download is not cached and is
		// tried again on the next call.
		if (url != null && !_mapIcons.containsKey(url)){		
			Bitmap bm = DataProvider.downloadBitmap(url);
			if (bm != null)
				_mapIcons.put(url, bm);
		}
	}
	
	/***************************************************************************
	 * Getters	************************************************************ 
	 * *********************************************************************
	 */
	protected String formatAsCurrency(String inval){
		String rval = inval; // default return
		// Requires non-null input. Text already containing $ or , is returned unchanged, and
		// numeric text is formatted, e.g. 250000 gives $250,000.
		if (inval.indexOf('$') < 0 && inval.indexOf(',') < 0) {
			try {
				rval = _dollarFormat.format(Long.parseLong(inval));
				// Swaps the first formatted character for $.
				rval = "$" + rval.substring(1);
			} catch (Exception e) {
				CrashReporter.Log("Exception converting currency "
						+ CrashReporter.getStackTrace(e));
			}
		}
		return rval;
	}

	public String getThumbnailUrl(){
		return _thumbUrl;		
	}
	
	public Bitmap getMapIcon(){
		return _mapIcons.get(_myMapIcon);
	}
	
	public int getTotalPlaces(){
		// Returns capacity, not the number of children loaded; placeCount gives that.
		return _maxCapacity;
	}

	public String getCallNumber(){
		return (_phoneNumber == null ? "" : _phoneNumber);
	}
	
	public Bitmap getThumbnail(){
		Bitmap bm = null;
		// Decoded afresh on each call; BitmapFactory returns null when the bytes are not an image.
		if (_thumbnail != null && _thumbnail.length > 0)
			bm = BitmapFactory.decodeByteArray(_thumbnail, 0, _thumbnail.length);
		return bm;
	}
	
	public double getLatitude(){
		return _latitude;
	}
	
	public double getLongitude(){
		return _longitude;
	}

	public String getPrice() {
		String price = "";
		// A null or empty stored price yields empty text; otherwise the currency form is returned.
		if (_price != null && !_price.equals(""))
			price = formatAsCurrency(_price);
		return price;
	}

	public String getDescription(){
		return (_description == null ? "" : _description);
	}
	
	public String getStreet(){
		return (_street == null ? "" : _street);
	}

	public String getState(){
		return (_state == null ? "" : _state);
	}

	public String getZip(){
		return (_zip == null ? "" : _zip);
	}

	public String getCity(){
		return (_city == null ? "" : _city);
	}
	
	public String getUnit(){
		return _unit;
	}
		
	public String getAddress(){
		// Reads the raw fields instead of the null-safe getters, so it expects the street to be
		// set.
		StringBuilder addr = new StringBuilder(_street);
		addr.append("\n");
		addr.append(_city).append(", ");
		addr.append(_state).append(" ");
		addr.append(_zip);
		return addr.toString();
	}
	
	public String getLister(){
		return (_lister == null ? "" : _lister);
	}
	
	public String getDisclaimer(){
		return (_disclaimer == null ? "" : _disclaimer);
	}
	
	public Bitmap getDisclaimerLogo(){
		// Null until setDisclaimerLogo has downloaded this URL successfully, and null again after
		// the shared cache is cleared.
		return _disclaimerLogos.get(_recipLogoUrl);
	}
	
	public String getDisclaimerLogoURL(){
		return _recipLogoUrl;
	}
	
	public String getDistance(){
		return (_distance == null ? "" : _distance);
	}
		
	public boolean hasImages(){
		return (_imageList != null && !_imageList.isEmpty());
	}
	
	//download all images in array list
	public void fetchImages(UpdateListener ul){
		if (_imageList != null){
			// A later pass appends after the bytes already fetched; clearBitmapList makes it start
			// again from the first image.
			if (_bitmapList == null) _bitmapList = Collections.synchronizedList(new ArrayList<byte[]>());
			// Resumes from the count already downloaded. A failed download adds nothing and ends
			// the pass, so positions match _imageList and the next call starts at the failed one.
			for (int i = _bitmapList.size(); i < _imageList.size() && i == _bitmapList.size(); i++){
				downloadImage(i);
				// The listener fires after every attempt, including the failed one that ends the
				// loop.
				if (ul != null) ul.newUpdate(); // update the observer
			}//sync the list size to _imageList
		}		
	}

	private void downloadImage(int index) {
		final int size = ProjectUtil.getPropertyIconSize();
		// Uses the same sizing as downloadThumbnail(); a failure adds nothing, and that is what
		// ends the loop in fetchImages.
		StringBuilder imgurl = new StringBuilder(_imageList.get(index));
		imgurl.append("&height=").append((int) (size*IMAGE_HEIGHT_RATIO));
		imgurl.append("&width=").append(size);
		imgurl.append("&quality=").append(QUALITY);
		byte[] rawimg = DataProvider.downloadBitmapBytes(imgurl.toString());
		if (rawimg != null)
			_bitmapList.add(rawimg);
	}
	
	//download image from url at the index given - return bitmap
	public Bitmap downloadImageBitmap(int index,int imageSize){
		Bitmap bitmap = null;
		byte[] rawimg=null;
		
		// Downloads afresh on each call and stores nothing; a missing list, an out-of-range index
		// or undecodable data gives null.
		if (_imageList != null && _imageList.size() > index) {
			StringBuilder imgurl = new StringBuilder(_imageList.get(index));
			imgurl.append("&height=").append(	(int) (imageSize * IMAGE_HEIGHT_RATIO));
			imgurl.append("&width=").append(imageSize);
			imgurl.append("&quality=").append(QUALITY);
			rawimg = DataProvider.downloadBitmapBytes(imgurl.toString());
			if (rawimg != null)
				bitmap = BitmapFactory.decodeByteArray(rawimg, 0, rawimg.length);
		} 
		
		return bitmap;
	}
	
	public int getImageCount(){
		return (_imageList == null ? 0 : _imageList.size());		
	}
	
	public String imageUrlAt(int i) {
		// Out-of-range positions yield empty text, whereas getImageUrl yields null.
		return (_imageList != null && _imageList.size() > i ? _imageList
				.get(i) : "");
	}
	
	public Bitmap getImage(int i){
		Bitmap bitmap = null;
		// Indexes the downloaded bytes, which can be fewer than the URLs while fetchImages is
		// still catching up.
		if (_bitmapList != null && i < _bitmapList.size()){
			byte[] data = _bitmapList.get(i);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}
	
	public String getImageUrl(int i) {
		return (_imageList != null && _imageList.size() > i ? _imageList.get(i)
				: null);
	}
	
	public void clearBitmapList(){
		// Installs a new empty list, so the next fetchImages starts again from the first URL.
		_bitmapList = Collections.synchronizedList(new ArrayList<byte[]>());
	}

	/***************************************************************************
	 * I-Listener
	 */
	
	public interface UpdateListener{
		/**
		 * Called by fetchImages once per image attempt.
		 */
		public void newUpdate();
	}
	
	/***************************************************************************
	 * Abstract Methods ******************************************************** *
	 * *********************************************************************
	 */

	public abstract void forwardFill();
	public abstract void reverseFill();
}
