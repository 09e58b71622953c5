package com.lorranix.android.model;

public class Location extends AbstractPlace{
	
	/**
	 * Capacity is fixed here. Sub-place slots are allocated on the first add.
	 */
	public Location(int len){
		setMax(len);
	}

	@Override
	public boolean needsData() {
		return (placeCount() == 0) ? true : false;
	}

	public boolean isSingleProperty(){		
		return (_maxCapacity == 1);
	}

	@Override
	public void forwardFill() {
		//assuming we are calling addPlace method on this "location" object
		final int page = 0;
		Property[] locprops = DataFacade.getLocationProperties(this,page,_myIndex);
		if (locprops != null && locprops.length > 0){
			for (Property prop : locprops)
				addPlace(prop);
		}
	}
	
	@Override
	public void reverseFill() {
		//calculate a reasonbale guess on the page the index is on ...
		final int DEFAULT_PAGE_SIZE = 10;		
		// Guesses the last page, e.g. capacity 25 gives page 2 (items 20-24), and capacity 30 also
		// gives page 2.
		int page = (_maxCapacity / DEFAULT_PAGE_SIZE);  // 0 based
		if ((_maxCapacity % DEFAULT_PAGE_SIZE) == 0)
			page--;
		
		int check = _maxCapacity - 1; //step back one page for each filled page from the end
		// Steps back one page for each filled slot found at 10-slot intervals from the end.
		while(check > 0){
			if (getPlace(check) != null)
				check -= DEFAULT_PAGE_SIZE;
			else
				break;
			page--;
		}
		Property[] locprops = DataFacade.getLocationProperties(this,page,_myIndex);
		if (locprops != null && locprops.length > 0){
			// Results are written into their own page's slots, so earlier pages keep their
			// entries.
			int index = page * DEFAULT_PAGE_SIZE;
			for(Property prop : locprops){
				replace(index, prop);
				index++;
			}
		}
	}	
	

}
