/*
 * Holds a brand's colors, phone number, names and header and splash image data, filled from a
 * parsed BrandingInfo or through setters. Color strings go through Color.parseColor, which throws
 * IllegalArgumentException on unrecognized text, so a bad value in the XML object fails
 * construction. colorizeTextControl applies the background color and a selected/enabled text color
 * list to a TextView. getHeaderImage prefers the XML object's image, then stored bytes, then a
 * download from the stored URL.
 */
package com.lorranix.android.data;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;

public class BrandingInformation {
	/**
	 * Color ints hold packed ARGB values as returned by Color.parseColor.
	 */
	private int backgroundColor;
	private int brandLevel;
	private int textColor;
	private int highlightedTextColor;
	private ColorStateList colorStates;
	private int headerColor;
	/**
	 * Bytes kept after a download, so later getHeaderImage calls decode them instead of
	 * downloading again.
	 */
	private byte[] headerImage;
	private String headerImageUrl = null;
	private String whisperNumber;
	private String brandName;
    private String email;
    private String displayName;
    private String splashImageUrl = null;
    private byte[] splashImage;
    
    public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public int getBrandLevel() {
		return brandLevel;
	}

	public void setBrandLevel(int brandLevel) {
		this.brandLevel = brandLevel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Stays null when the constructor gets null; then every field keeps its default and
	 * getHeaderImage uses the byte or URL path.
	 */
	private BrandingInfo brinfo;
	public BrandingInformation(BrandingInfo brinfo) {
		if(brinfo !=null)
		{
			this.brinfo = brinfo;
			setColor(brinfo.getColor());
			setTextColor(brinfo.getTextColor());
			// The highlighted (selected) text color is taken from the header text color value.
			setHighlightedText(brinfo.getHeaderTextColor());
			setHeaderColor(brinfo.getHeaderColor());
			setHeaderTextColor(brinfo.getHeaderTextColor());
			setBrandPhone(brinfo.getPhone());
			setBrandName(brinfo.getName());
			setDisplayName(brinfo.getDisplayName());
			// The master image wins over the plain image; the next line needs at least one of them
			// to be non-null.
			BrandInfoImage brimage = brinfo.getMasterImage();
			if (brimage == null) {
				brimage = brinfo.getImage();
			}						
			headerImageUrl = brimage.getImageURL();
			setBrandLevel(brinfo.getBrandLevel());
		}

	}
	public BrandingInfo getBrinfoXmlObject()
	{
		return this.brinfo;
	}
	public void setColor(String c) {
			backgroundColor= Color.parseColor(c);

	}

	public void setTextColor(String c) {
		textColor = Color.parseColor(c);

	}
	
	public int getTextColor() {
		return textColor;
	}	
	
	public void setHighlightedText(String c) {
		
		highlightedTextColor = Color.parseColor(c);

	}
	public void setHighlightedColor(String c) {

	}

	public void setHeaderColor(String c) {
		headerColor = Color.parseColor( c);

	}

	public void setHeaderTextColor(String c) {
	}

	public void setBrandPhone(String num) {
		whisperNumber=num;
	}

	public void setBrandName(String name) {
		this.brandName=name;
	}

	/**
	 * Rebuilt on each call so the list reflects colors changed through the setters since the last
	 * call.
	 */
	public void colorizeTextControl(TextView txt) {
		buildColorStates();
		txt.setBackgroundColor(backgroundColor);
		txt.setTextColor(this.colorStates);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getHeaderColor() {
		return headerColor;
	}

	public String getBrandNumber() {
		return whisperNumber;
	}

	public String getBrandName() {
		return brandName;
	}

	public BitmapDrawable getHeaderImage() {
        Bitmap bm = null;
        // Whenever the XML object is present, bytes and URLs set through setImageUrl are ignored.
        if (this.brinfo != null) {
        	BrandInfoImage brImage = brinfo.getMasterImage();
    		if (brImage == null) {
    			brImage = brinfo.getImage();
    		}
			bm = brImage.getImageBitMap();
        } else if(headerImage !=null) {
            bm = BitmapFactory.decodeByteArray(headerImage, 0,
                    headerImage.length);
        } else if (headerImageUrl!=null) {
            // Downloads synchronously on the calling thread; a null result leaves bm null, so the
            // method returns null.
            headerImage = DataProvider
                    .downloadBitmapBytes(headerImageUrl);
            if(headerImage !=null)
                bm = BitmapFactory.decodeByteArray(headerImage, 0,
                        headerImage.length);
        } 
        BitmapDrawable bd;
        if (bm != null) {
        	bd = new BitmapDrawable(bm);
        	bd.setGravity(Gravity.CENTER);
        }else
            bd = null;

        return bd;
    }	

	private void buildColorStates() {
        // ColorStateList takes the first matching state set, so a selected view gets the
        // highlighted color before the enabled entry is checked.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_enabled};
        int[] color = new int[]{highlightedTextColor, textColor};
		colorStates = new ColorStateList(states, color);
	}

    public void setImageUrl(String l) {
        if(l !=null)
        {
            // With header height 100 and DEVICE_WIDTH 1080 the width is (int)(1080*0.60f) = 648,
            // appending "&height=100&width=648"; the "&" assumes the URL already has a query
            // string.
            headerImageUrl = l+"&height="+ProjectUtil.getHeaderHeight()+"&width="+((int)((ProjectUtil.DEVICE_WIDTH*0.60f)));
            headerImage = DataProvider.downloadBitmapBytes(headerImageUrl);
        }
    }
	
	public void setSplashImage(String l) {
        // A null URL leaves the earlier URL and bytes unchanged; otherwise the download runs at
        // once on the calling thread.
        if(l !=null)
        {
            splashImageUrl =  l;
            splashImage = DataProvider.downloadBitmapBytes(l);
        }
    }
	
}
