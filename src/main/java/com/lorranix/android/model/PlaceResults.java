/*
 * Holds one page of search results as child places, together with the total page count, current
 * page, search type and an error flag. init sets the child capacity and paging state, and
 * forwardFill asks DataFacade for the next page; needsData is always false.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.Addresses;

public class PlaceResults extends AbstractPlace implements Cloneable{
	
	private boolean _isError;
	private int _lastPage,_searchType,currentPage;	
	private Addresses addresses;
		
	public int getCurrentPage() {
		return currentPage;
	}
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public Addresses getAddresses() {
		return addresses;
	}
	public void setAddresses(Addresses addresses) {
		this.addresses = addresses;
	}
	public PlaceResults(){}
	
	public void init(int len, int setsize,int type, int totalPages){
		// Only setsize becomes the child capacity, and it must be set before the first addPlace
		// sizes the array.
		_lastPage = totalPages;
		_maxCapacity =  setsize;
		_searchType = type;
		_isError = false;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}
	
	public void setLastPage(int _lastPage) {
		this._lastPage = _lastPage;
	}
	public void setSearchType(int _searchType) {
		this._searchType = _searchType;
	}

	public void setError(boolean _isError) {
		this._isError = _isError;
	}

	public boolean needsData() {
		return false;
	}

	public boolean isError() {
		return _isError;
	}
	
	public void setError(){
		_isError = true;
	}

	public int getLastPage() {
		return _lastPage;
	}

	public int getSearchType() {
		return _searchType;
	}

	public String getPositionText() {

		// Counts filled slots against capacity, e.g. 10 loaded out of 25 gives View 10 of 25.
		return "View " + placeCount() + " of " + getTotalPlaces();
	}

	@Override
	public void forwardFill() {
		DataFacade.nextSearchPage(this);
	}
	@Override
	public void reverseFill() {
		//n/a

	}
	
	
}
