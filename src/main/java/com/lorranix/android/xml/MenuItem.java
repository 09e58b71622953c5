/*
 * One entry of a Menu: a MENU_GROUP entry links to a child Menu through menu, and a WEB_VIEW entry
 * carries its page in webView. Only menu has a setter, so the tree can be rebuilt while the other
 * fields stay as parsed.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * {@code <menuItem><menuId/><name/><shortName/><type/><webView/><menu/></menuItem>}, as in
 * ProjectUtil.areaOverviewMenu. type is MENU_GROUP (with a sub-menu) or WEB_VIEW (with a webView
 * page). The element names here are the wire format the stand-in server follows.
 */
@Root(strict = false)
public class MenuItem {
	/**
	 * An absent menuId reads as 0.
	 */
	@Element( name = "menuId", required = false )
	protected int menuId;
	@Element( name = "name", required = false )
	protected String name;
	@Element( name = "shortName", required = false )
	protected String shortName;
	/**
	 * The XML type text goes into a String named menuType, which is separate from the int
	 * Menu.menuType.
	 */
	@Element( name = "type", required = false )
	protected String menuType;
	@Element( name = "webView", required = false )
	protected String webView;
	@Element( name = "menu", required = false )
	protected Menu menu;

	public int getMenuId() {
		return menuId;
	}
	public String getName() {
		return name;
	}
	public String getShortName() {
		return shortName;
	}
	public String getMenuType() {
		return menuType;
	}
	public String getWebView() {
		return webView;
	}
	public Menu getMenu() {
		return menu;
	}
	public void setMenu(Menu menu) {
		this.menu = menu;
	}
}
