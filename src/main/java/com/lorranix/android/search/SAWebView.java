/*
 * Shows a web page named by the launching intent's "url" extra under a branded header, keeping the
 * WebView hidden until a page finishes loading. onCreate reads the "url", "area" and "popup"
 * extras, builds the header from the home brand, sets up the WebView and hands navigation to the
 * inner client. That client sends tel:, mailto: and sms: links to other activities and keeps http
 * and https pages in the view. The options menu exists only when "popup" parses as true, offering
 * Home and, with "area", an Area item. A Flurry session is opened in onStart and closed in onStop.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SAWebView extends Activity {
	
	/**
	 * Passed to Flurry as the session continuation window: 1,800,000 ms is 30 minutes.
	 */
	private static final int FLURRY_MILLIS = 1800000;
	
	WebView webView;
	/**
	 * Starting URL; onPageFinished compares each finished URL against it to decide when to clear
	 * history.
	 */
	String currentUrl;
	ProgressBar progressBar;
    /**
     * Set only by the "popup" string extra; Boolean.parseBoolean gives true for "true" in any case
     * and false for anything else, and false hides the whole options menu.
     */
    boolean popupMenu;
    protected BrandingInformation _brandConfig = null;
    /**
     * Area view data type captured at creation; the Area menu item passes this value to the area
     * dialog.
     */
    protected int viewType;
    protected boolean showArea = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestFeature has to run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sa_webview);
        
        _brandConfig = SearchProvider.getHomeBrand();
        addHeaderBar();
        // Read once here, so a later change made through the Area item does not alter the value
        // this activity passes on.
        viewType = ProjectUtil.getAreaViewDataType();
        
        String url = getIntent().getStringExtra("url");
        showArea = getIntent().getBooleanExtra("area", false);
        
        if (url != null) {
        	currentUrl = url;
        }
        
        String pop = getIntent().getStringExtra("popup");
        Log.i("URL", String.valueOf(url));
        
        if (pop != null)
        	popupMenu = Boolean.parseBoolean(pop);
    
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);     
        webSettings.setUseWideViewPort(true);    
        
        progressBar = (ProgressBar) findViewById(R.id.progress);    
        
        // Starts at 100 percent scale, with the wide viewport enabled above.
        webView.setInitialScale(100);  
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
		// Stays hidden until the first page has finished loading
		webView.setVisibility(View.INVISIBLE);
        
        // Goes through an overridable hook so a subclass can change the chrome client before the
        // first load.
        setChromeClient(webView);
        webView.setWebViewClient(new SAWebViewClient(this));
        webView.loadUrl(currentUrl);
    }

	protected void setChromeClient(WebView view) {
		
		// Installs a default WebChromeClient on the webView field.
		webView.setWebChromeClient(new WebChromeClient() {
        });
	}

	/**
	 * Adds the branded header only when the layout has a HeaderBar container and a home brand
	 * exists; otherwise the screen has no header.
	 */
	protected void addHeaderBar() {
    	
    	RelativeLayout hdr = (RelativeLayout)this.findViewById(R.id.HeaderBar);
    	
    	if (hdr != null) {
    		RelativeLayout _headerBar = (RelativeLayout)RelativeLayout.inflate(this,R.layout.header_bar,null);
    		
    		android.widget.RelativeLayout.LayoutParams headerBarParms = 
    				new RelativeLayout.LayoutParams(
    						android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
    						android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
    		
    		_headerBar.setLayoutParams(headerBarParms);
    		_brandConfig = SearchProvider.getHomeBrand();
    		
    		if (_brandConfig != null && _headerBar != null) {
    			
    			_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
	            BitmapDrawable bmd = _brandConfig.getHeaderImage();
	            
	            int headerSpan = 5;
	            
	            if (bmd == null) {
	            	//@TODO make sure that this is a reasonable place slug
	            	bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
	            }
	            
	            if (bmd != null) {	
	            	
	            	ImageView iv = (ImageView) _headerBar.findViewById(R.id.ImageView01);        
	            	iv.setBackgroundDrawable(bmd);          
	            		            	
	            	android.widget.RelativeLayout.LayoutParams params = 
	            		new RelativeLayout.LayoutParams(
	            			android.widget.RelativeLayout.LayoutParams.FILL_PARENT, 
	            			android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
						
	            	// The span becomes the image's top and bottom margin, so it is counted twice
	            	// in the header height below.
	            	headerSpan = ProjectUtil.getHeaderSpan(10); 
	            	
	            	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            	params.setMargins(0, headerSpan, 0, headerSpan);
	            	iv.setLayoutParams(params);
	            }    	
	            
	            
	            // Header height is the drawable's minimum height plus both margins; for example a
	            // 60 px image with a span of 8 gives 76 px.
	            android.widget.RelativeLayout.LayoutParams headerLayoutParms = 
    				new RelativeLayout.LayoutParams(
    						android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
    						bmd.getMinimumHeight() + (headerSpan * 2));
	            
	            
	            hdr.addView(_headerBar, headerLayoutParms);
    		}  
    		
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    	FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
    }
    
    @Override
    public void onStop() {
    	super.onStop();  	
    	FlurryAgent.onEndSession(this);       
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when none remains does the default behaviour
        // run, which leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
      	// Returning false shows no menu at all.
      	if (popupMenu) {
      		
      		if (showArea) {
      			menu.add(Menu.NONE, 2, Menu.NONE, "Area").setIcon(R.drawable.area);
      			
      			// The hint toast appears each time the menu is built while the login count is
      			// below 3.
      			if (RatingAppUtil.getLoginCount(this) < 3) {
      			
      				String txt = getResources().getString(R.string.area_toast_prompt);
      				Toast t = Toast.makeText(this, txt, Toast.LENGTH_LONG);
      				t.setGravity(Gravity.CENTER, 0, 0);
      				t.show();
      			}
      		}
      		
      		// Ids 1 and 2 must match the cases in onOptionsItemSelected.
      		menu.add(Menu.NONE, 1, Menu.NONE, "Home").setIcon(R.drawable.menu_home);
      	
      		return true;
      	}
     
      	return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case 1:
        		ProjectUtil.goHome(this);
        		return true;
        	case 2:
         		// Stores the area view derived from the creation-time viewType, then opens the
         		// dialog with that original viewType.
         		ProjectUtil.setAreaViewDataType(ProjectUtil.getAreaView(viewType));
         		ProjectUtil.displayAreaViewDialog(this, viewType, 0);
        	    return true;
            default:
                return false;
        }
    }
    
    /**
     * Inner class so it can reach currentUrl, progressBar and webView of the enclosing activity.
     */
    class SAWebViewClient extends WebViewClient {
    	Activity act;
    	
    	public SAWebViewClient(Activity act) {
    		this.act = act;
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
    		// True tells the WebView this URL was handled here and must not be loaded.
    		boolean retval = true;
    		
    		// ACTION_DIAL opens the dialer with the number filled in; it places no call.
    		if (url.startsWith("tel:")) {
    			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    			act.startActivity(intent);
    		} else if (url.startsWith("mailto:") ||
				   	   url.startsWith("sms:")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			act.startActivity(intent);
    		} else {
    			if (url.startsWith("http:") || url.startsWith("https:")) { 
    				view.loadUrl(url);
    			}
    			// Every other scheme returns false; http and https are also loaded explicitly just
    			// before.
    			retval = false;
    		}
    		
    		return retval;
    	}

    	@Override
		public void onPageFinished(WebView v, String url) {
    		
    		// Only the starting page drops the history before it, so Back steps through the pages
    		// opened from it.
    		if (url.equals(currentUrl))
    			v.clearHistory();
    		
			// Runs after every finished page, not just the first.
			progressBar.setVisibility(View.GONE);
			
			// One-shot 100 ms delay before revealing the view; the task runs on the timer's
			// thread, so the visibility change is posted with runOnUiThread, and cancel ends that
			// thread after its single run.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
			   
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
						}
					}); 
				}
			}, 100);
		}
    }
    
    
    
}
