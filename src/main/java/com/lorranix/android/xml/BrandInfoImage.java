/*
 * Branding image of type 10; the no-argument constructor sizes it to the header height and 80% of
 * device width, and setting its URL starts the download.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

public class BrandInfoImage extends Image implements PreDownloadable {

	private static final long serialVersionUID = 7171735214055008383L;

	public static final int BRANDINFO_TYPE=10;

	public BrandInfoImage(){
		this(BRANDINFO_TYPE);
		
		setImageHeight(ProjectUtil.getHeaderHeight());
		setImageWidth((int)(ProjectUtil.DEVICE_WIDTH*.80f));

	}

	public BrandInfoImage(int type){
		super(type);
	}
}
