/*
 * Image of type 12 with no size set; being CacheEnable, its bitmap goes through the database cache
 * in getImageBitMap.
 */
package com.lorranix.android.xml;

public class InterstitialSplashImage extends Image implements CacheEnable{

	private static final long serialVersionUID = -7960898678162209309L;
	public static final int INT_SPLASH_TYPE=12;
	
	public InterstitialSplashImage(){
		super(INT_SPLASH_TYPE);

	}
	
}
