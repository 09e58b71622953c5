/*
 * Lists the values of the RefineOption passed in the intent, beside a strip of first letters that
 * scrolls the list when touched or dragged. onCreate must run before onWindowFocusChanged, which
 * builds indexList from labels and records the strip height. displayListItem then turns the shared
 * sideIndexY into a list position. Touches on the strip set the coordinates directly, and scrolls
 * seen by the gesture detector shift them by the scroll distance. Picking an item stores the
 * choice in AdvancedSearch's static fields and the server search params by option type, then
 * returns to AdvancedSearch and finishes.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;

public class SideIndex extends ActivityCommon implements OnItemClickListener {
	/**
	 * Static, so the strip's touch listener and SideIndexGestureListener share the last
	 * coordinates; only sideIndexY picks the list position.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private int sideIndexHeight;
	/**
	 * Each entry is {first letter, index of its first label, index of its last label}, one per run
	 * of labels sharing a first letter.
	 */
	private ArrayList<Object[]> indexList  = null;
	private int indexListSize;
	private GestureDetector mGestureDetector;
	private String[] labels = null;
	private String type = null;
	private int bgColor;
	private int textColor;
	private RefineOption opt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.index_layout);

      Intent prevIntent = this.getIntent();
      BrandingInformation br = DataProvider.getHomeBrand();
      bgColor = br!=null? br.getBackgroundColor() : getResources().getColor(R.color.app_background);
      textColor =  br!=null? br.getTextColor() : getResources().getColor(R.color.app_text_color);
      
      // The "REFINEOPT" extra must be present, since opt is dereferenced straight away.
      opt = (RefineOption)prevIntent.getSerializableExtra("REFINEOPT");
      
      type = opt.type;
      // Removes the "Select" placeholder before building labels, so list positions line up with
      // opt's entries; onItemClick relies on this when it reads opt by position.
      opt.delete(opt.getKeyByVal("Select"));
      ArrayList<String> tval = opt.getValues();
      labels = tval.toArray(new String[tval.size()]);

      ListView listView = (ListView) findViewById(R.id.ListView01);
      // A cache color hint of 0 keeps the list background transparent while scrolling.
      listView.setCacheColorHint(0);
      listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
      listView.setOnItemClickListener(this);
      
      mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
      
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Activity-level touches go through the gesture detector so its scroll callbacks can move
      // the index position.
      if (mGestureDetector.onTouchEvent(event))
        return true;
      else
        return false;
    }

    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
    	// Each branch rewrites selections and params only when the picked value differs, ignoring
    	// case, from the current one, but always relaunches AdvancedSearch with CLEAR_TOP and
    	// finishes; a type other than these three leaves the screen open.
    	if ("COUNTRY".equals(type)){
    		if(!AdvancedSearch.selCountry.equalsIgnoreCase(opt.getValue(position))){
    			// A new country clears every param and resets state and city to "Select" with
    			// empty keys.
    			_server.clearAdvancedSearchParams();
    			AdvancedSearch.selCountry = opt.getValue(position);
      		  	AdvancedSearch.selCountryKey = opt.getKey(position);
      		  	AdvancedSearch.selState = "Select";
      		  	AdvancedSearch.selStateKey = "";
      		  	AdvancedSearch.selCity = "Select";
      		  	AdvancedSearch.selCityKey ="";
      		    AdvancedSearch.cleanBeforeCallingIntent();
    			_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
    		}
    		Intent	restart = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
    		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		this.startActivity(restart);
    		finish();
    	}else if("STATE".equals(type)){
    		if(!AdvancedSearch.selState.equalsIgnoreCase(opt.getValue(position))){
    			// The country param is read before clearing and put back, so a new state keeps the
    			// country but drops the city.
    			String cp=_server.getSearchParamObj("country");
    			_server.clearAdvancedSearchParams();
      			if(cp!=null)
      				_server.setAdvancedSearchParams("country",cp);
    			AdvancedSearch.selState = opt.getValue(position);
      		  	AdvancedSearch.selStateKey = opt.getKey(position);
      		  	AdvancedSearch.selCity = "Select";
      			AdvancedSearch.selCityKey ="";
      			// After a GPS-based search only the zip and address inputs and the GPS flag are
      			// reset; otherwise cleanBeforeCallingIntent does the cleanup.
      			if(AdvancedSearch.isLastCallGPS){
      				AdvancedSearch.inputZip="";
      				AdvancedSearch.inputAddr="";
      				AdvancedSearch.isLastCallGPS=false;
      			}else{
              		AdvancedSearch.cleanBeforeCallingIntent();
      			}
      			AdvancedSearch.advSettings=null;
      			
    			_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
    		}
    		Intent	restart = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
        	restart.putExtra("loadingString","Loading Cities...");
			restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		this.startActivity(restart);
    		finish();
	}   	else if("CITY".equals(type)){
		if(!AdvancedSearch.selCity.equalsIgnoreCase(opt.getValue(position))){
			// Country and state survive the clear; the extra cleanup runs only when the country
			// key is "US".
			String cp=_server.getSearchParamObj("country");
			String sp=_server.getSearchParamObj("state");
			_server.clearAdvancedSearchParams();
			if(cp!=null)
				_server.setAdvancedSearchParams("country",cp);
			if(sp!=null)
				_server.setAdvancedSearchParams("state",sp);
			AdvancedSearch.selCity = opt.getValue(position);
		  	AdvancedSearch.selCityKey = opt.getKey(position);
		    if ("US".equalsIgnoreCase(AdvancedSearch.selCountryKey)) {
		    	AdvancedSearch.cleanBeforeCallingIntent();
		    }
			_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
		}
		Intent	restart = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
    	restart.putExtra("loadingString","Loading refine settings...");
		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(restart);
		finish();
	} 

    }
    
    
    /**
     * Groups consecutive labels by first character, case-sensitively, so an unsorted list gives a
     * letter one entry per run. Every label must be non-empty or substring(0, 1) throws. Example:
     * {"Apple","Avon","Boston"} yields [{"A",0,1},{"B",2,2}].
     */
    private ArrayList<Object[]> createIndex(String[] strArr) {
        ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
        Object[] tmpIndexItem 	= null;

        String tmpLetter		= "";
        String currentLetter	= "";
        int		tmpPos			= 0;
        
        for ( int j = 0; j < strArr.length; j++){
            // Get the most left character for indexing
            currentLetter 		= strArr[j].substring(0, 1);
            
            // Insert new index if needed
            if (currentLetter.equals(tmpLetter) == false){
                // The first pass always lands here because tmpLetter starts empty, adding a dummy
                // {"",-1,-1} entry that is removed at the end.
                tmpIndexItem 	= new Object[3];
                tmpIndexItem[0]	= tmpLetter;
                tmpIndexItem[1]	= tmpPos-1;
                tmpIndexItem[2]	= j-1;
                tmpLetter 		= currentLetter;
                // tmpPos is one past the run's start, so tmpPos-1 gives the start index when the
                // run is closed.
                tmpPos			= j+1;
                tmpIndexList.add(tmpIndexItem);
            }
        }

        // Closes the last run at the final label; for an empty array this dummy is the only entry,
        // and removing it leaves an empty list.
        tmpIndexItem 	= new Object[3];
        tmpIndexItem[0]	= tmpLetter;
        tmpIndexItem[1]	= tmpPos-1;
        tmpIndexItem[2]	= strArr.length-1;
        tmpIndexList.add(tmpIndexItem);
        if(tmpIndexList!=null && tmpIndexList.size()>0)
        	tmpIndexList.remove(0);
        return tmpIndexList;
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, gained or lost, rebuilding the strip each time;
		// removeAllViews keeps labels from piling up.
		super.onWindowFocusChanged(hasFocus);
		
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		// Read here because the layout has been measured by now; it sets the pixel scale in
		// displayListItem.
		sideIndexHeight = sideIndex.getHeight();
		sideIndex.removeAllViews();


		indexList = createIndex(labels);
		indexListSize = indexList.size();
		
        // Allows one label per 20 pixels; the division is already an integer, so floor changes
        // nothing.
        final int indexMaxSize = (int)Math.floor(sideIndex.getHeight() / 20);
        int tmpIndexListSize = indexListSize;
        // Halves the label count until it fits; delta is then the integer step between shown
        // letters. Example: 26 letters on a 300-pixel strip give a limit of 15, so 13 labels,
        // delta 2, showing letters 1, 3, ..., 25.
        while (tmpIndexListSize > indexMaxSize){
        	tmpIndexListSize = tmpIndexListSize / 2;
        }
        // Keeps at least one label, which also avoids a zero divisor when the strip is under 20
        // pixels tall.
        tmpIndexListSize = Math.max(1, tmpIndexListSize);
        double delta = indexListSize / tmpIndexListSize;
        
        TextView tmpTV = null;
        String tmpLetter = "";
        for (double i = 1; i <= indexListSize; i = i + delta){
        	tmpLetter = indexList.get((int)i-1)[0].toString();
            tmpTV = new TextView(this);
            tmpTV.setText(tmpLetter);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(15);
          
            // Weight 1 spreads the shown labels evenly over the strip height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1 );
            tmpTV.setLayoutParams(params);
            sideIndex.addView(tmpTV);
        }

        sideIndex.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});

	}

	public void displayListItem() {
		// Also covers calls before the index is built, since indexListSize starts at 0.
		if (indexListSize < 1) {
			return;
		}

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

        // get the item (we can do it since we know item index)
        int minPosition = (int)(itemPosition * pixelPerIndexItem);
        
        // Clamps a touch below the last slot; minPosition was computed before this clamp.
        if (itemPosition > indexListSize-1){
        	itemPosition = indexListSize-1;
        }
        
        Object[] indexItem = indexList.get(itemPosition);
        // The height is split by the full letter count, not the labels shown, and each slot again
        // over its label range. Example: height 200, [{"A",0,1},{"B",2,2}], y 150: slot 1,
        // minPosition 100, indexDelta max(1,0)=1, position 2 + 50/100 = 2.
        int indexMin = Integer.parseInt(indexItem[1].toString());
        int indexDelta = Math.max(1, Integer.parseInt(indexItem[2].toString()) - indexMin);
        double pixelPerSubitem = pixelPerIndexItem / indexDelta;
        int subitemPosition = (int) (indexMin + (sideIndexY - minPosition) / pixelPerSubitem);

        ListView listView = (ListView) findViewById(R.id.ListView01);
        listView.setSelection(subitemPosition);


    }
        
    class SideIndexGestureListener extends SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them follows the finger.
            sideIndexX = sideIndexX - distanceX; 
            sideIndexY = sideIndexY - distanceY;            
            // The list moves only while both coordinates stay non-negative.
            if (sideIndexX >= 0 && sideIndexY >= 0){
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
      }

  }

}
