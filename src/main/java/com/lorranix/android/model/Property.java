/*
 * Represents a single listing, adding beds, baths, a company name, an id, detail categories and
 * key-value info pairs to the shared place fields. A Property starts out marked complete or not;
 * forwardFill and reverseFill both call selfGetData, which fetches the full record by id through
 * DataFacade and copies it in, or sets the error flag on failure. getPrice falls back to the info
 * pairs when no price field is set.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.PropertyData;

import java.util.ArrayList;
import java.util.List;

public class Property extends AbstractPlace{
	
	private String _compName,_halfBaths,_fullBaths, _beds; //basic info
	public List<String[]> _detailCategories = new ArrayList<String[]>();//property details
	public List<String[]> _propInfoPairs = new ArrayList<String[]>();//pair <key, value>;
	
	private String _infoName;
	private String _propertyId;
	private String _unitNum;
	
	private boolean _complete,_isError;
	private PropertyData propertyData;
	
	public PropertyData getPropertyData() {
		return propertyData;
	}

	public void setPropertyData(PropertyData propertyData) {
		this.propertyData = propertyData;
	}

	public Property(boolean done){
		_complete = done;
		_isError = false;
	}
	
	/**
	 * Overloads rather than overrides the base copyFrom; beyond the shared fields, it copies only
	 * the half baths and the id.
	 */
	public void copyFrom(Property loc){	
		_halfBaths = loc._halfBaths;
		super.copyFrom(loc);
		_propertyId = loc._propertyId;
	}

	public boolean needsData() {
		// True until setComplete(true) or a successful selfGetData.
		return !_complete;
	}
	
	//set the add data complete flag - locally complete - if necessary
	public void setComplete(boolean complete){
		_complete = complete;
	}
	
	public void setInfoDisplayName(String name){
		_infoName = name;		
	}
	
	public void setId(String id){
		_propertyId = id;
	}
	
	public void setCompDisplay(String name){
		_compName = name;
	}
	
	
	public void setBasicInfo(String beds, String full, String half, String price){
		_beds = beds;
		_price = price;
		_fullBaths = full;
		_halfBaths = half;
	} 
	
	public void setUnit(String u){
		_unitNum = u;
	}
	
	public void setPropertyDescription(String title, String d){
		if (_detailCategories == null)
			_detailCategories = new ArrayList<String[]>();
		_detailCategories.add(new String[]{title,d});
	}

	public void setPropDetails(List<String[]> det){
		// Appends to the existing categories; the caller's list itself is adopted only when the
		// field is null.
		if (_detailCategories == null) 
			_detailCategories = det; 
		else{
			for(int i = 0; i < det.size(); i++){
				_detailCategories.add(det.get(i));
			}
		}		
	}
	public void addKeyValue(String key, String value){
		_propInfoPairs.add(new String[]{key,value});
	}	
	
	public String getInfoHeader(){
		return (_infoName == null ? "" : _infoName);
	}
	
	public String getBasicDisplay(){
		StringBuilder basic = new StringBuilder();
		// Omitted only when beds and full baths both equal 0; with half baths set, e.g. 3, 2 and
		// 1, it reads 3 Beds, 2+ Baths.
		if (!"0".equals(_beds) || !"0".equals(_fullBaths)){
			basic.append(_beds).append(" Beds, ");
			if (_halfBaths != null && !_halfBaths.equals("")) 
				basic.append(_fullBaths).append("+");
			else
				basic.append(_fullBaths);
			basic.append(" Baths");			
		}
		return basic.toString();
	}
	
	public String getCompName(){
		return (_compName == null ? "" : _compName);
	}
	
	public String getPropertyId(){
		return _propertyId;
	}
	
	public String getUnit(){
		return (_unitNum == null ? "" : _unitNum);
	}
	
	//Search the map of values for the value of a given key
	//returns value string or null if key is not present 
	public String findValueFromKey(String key)		{
		String rval = null;
		String temp[];
		// Linear scan that returns the first pair whose key matches, so later duplicates are never
		// seen.
		for(int i=0;i < _propInfoPairs.size();i++){
			temp = _propInfoPairs.get(i);
			if (temp[0].equals(key))
				{
				rval = temp[1];
				break;
				}
			}
		return rval;
		}
	
	//Don't keep all images of property on search ...remove all but first
	public void cleanupImages(){
		if (hasImages() && _bitmapList != null && !_bitmapList.isEmpty()){			
			// Keeps only the first downloaded image, so a later fetchImages resumes at index 1.
			byte[] t = _bitmapList.get(0);
			clearBitmapList();
			_bitmapList.add(0,t);			
		}
	}

	@Override
	public String getPrice() {
		String price = "";
		// Without a price field, the first pair keyed Sold Price or value is returned unformatted,
		// or empty text if there is none.
		if ( _price == null || _price.equals(""))		{		
			for(int i=0;i < _propInfoPairs.size();i++){
				String[] pair = _propInfoPairs.get(i);
				if (pair[0].equals("Sold Price") || pair[0].equals("value"))//supposedly value is sold price
				{
					price = pair[1];
					break;
				}
			}
		}
		else 
			price = formatAsCurrency(_price);
		return price;
	}
	
	public PlaceIterator getIterator(){
		return new PlaceIterator(this);
	}

	@Override
	public void forwardFill() {
		selfGetData();
	}

	@Override
	public void reverseFill() {
		selfGetData();		
	}
	
	public boolean dataError(){
		return _isError;
	}
	
	public void clearError(){
		_isError = false;
	}
	
	/*fill in all of this property's data through a call to the data facade*/
	public void selfGetData(){
		// On a null result or a facade error, nothing is copied and only the error flag is set;
		// clearError resets it.
		Property temp = DataFacade.getOneProperty(_propertyId);
		if (temp != null && !DataFacade.error()){
			setAddress(temp.getStreet(), temp.getCity(), temp.getState(), temp
					.getZip());
			setBasicInfo(temp._beds, temp._fullBaths, temp._halfBaths,
					temp._price);
			setCallNumber(temp._phoneNumber);
			setCompDisplay(temp.getCompName());
			setDisclaimer(temp.getDisclaimer());
			if (temp._distance != null) _distance = temp._distance;
			setInfoDisplayName(temp.getInfoHeader());
			setUnit(temp.getUnit());
			setPlaceCoordinates(temp.getLatitude(), temp.getLongitude());

			// The lists are taken by reference, so this property and the fetched record share
			// them.
			_detailCategories = temp._detailCategories;
			_propInfoPairs = temp._propInfoPairs;
			_imageList = temp._imageList;
			_recipLogoUrl = temp._recipLogoUrl;

			setBrand(temp.getBrand());
			
			longIndicators = temp.getLongIndicators();
			
			propertyData = temp.getPropertyData();
			
			// An existing description is kept; the fetched one fills only an empty one.
			if (_description == null || _description.equals(""))
				_description = temp.getDescription();
			// Marks the record as loaded, so needsData turns false.
			_complete = true;
		} else
			_isError = true;
	}

}
