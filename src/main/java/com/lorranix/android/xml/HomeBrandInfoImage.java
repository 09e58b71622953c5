/*
 * Header-sized branding image of type 11. Being CacheEnable, it fetches its bitmap through the
 * database cache in Image.getImageBitMap. The copy constructor sizes it first and then takes the
 * other image's bitmap, URL, lastModified, type and xsiType, so the copied type replaces 11.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class HomeBrandInfoImage extends BrandInfoImage implements CacheEnable{

	private static final long serialVersionUID = 1L;
	public static final int BRANDINFO_TYPE=11;

	public HomeBrandInfoImage(){
		super(BRANDINFO_TYPE);
		setImageHeight(ProjectUtil.getHeaderHeight());
		setImageWidth((int)(ProjectUtil.DEVICE_WIDTH*.80f));
	}

	public HomeBrandInfoImage(final BrandInfoImage masterImage){
		this();
		image=masterImage.image;
		imageURL=masterImage.imageURL;
		lastModified=masterImage.lastModified;
		type=masterImage.type;
		xsiType=masterImage.xsiType;
	}
}
