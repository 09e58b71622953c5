/*
 * Image of type 13 with no size set; being CacheEnable, its bitmap goes through the database cache
 * in getImageBitMap.
 */
package com.lorranix.android.xml;

public class LoginSplashImage extends Image implements CacheEnable{

	private static final long serialVersionUID = 7904743945872889632L;
	public static final int LOGIN_SPLASH_TYPE=13;

	public LoginSplashImage(){
		super(LOGIN_SPLASH_TYPE);

	}
}
