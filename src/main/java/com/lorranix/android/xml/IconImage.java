/*
 * Image whose type is always ICON_IMAGE_TYPE, which it passes to the Image constructor.
 */
package com.lorranix.android.xml;

/**
 * Image read back from database cache row 11 (DBhelper.createImageObj).
 */
public class IconImage extends Image {

	private static final long serialVersionUID = 1L;
	public static final int ICON_IMAGE_TYPE = 11;

	public IconImage() {
		super(ICON_IMAGE_TYPE);
	}
}
