/*
 * Groups the menu tree with two splash images. The image fields are declared as their own Image
 * subclasses, so Simple XML builds that type, while the getters hand them out only as Image.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <mainMenu><menu/><interstitialSplashImage/><loginSplashImage/></mainMenu>}. The element
 * names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class MainMenu {
	@Element( name = "menu", required = false )
	protected Menu menu;
	@Element( name = "interstitialSplashImage", required = false )
	protected InterstitialSplashImage interstitialSplashImage;
	@Element( name = "loginSplashImage", required = false )
	protected LoginSplashImage loginSplashImage;

	public Menu getMenu() {
		return menu;
	}
	public Image getInterstitialSplashImage() {
		return interstitialSplashImage;
	}
	public Image getLoginSplashImage() {
		return loginSplashImage;
	}
}
