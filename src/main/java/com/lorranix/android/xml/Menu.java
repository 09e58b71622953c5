/*
 * One level of a menu tree: a list of MenuItem entries, each of which may hold its own Menu, so
 * menus nest to any depth. menuType and reorganizeDone are 0 and false after parsing and change
 * only through the setters.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <menu><menuItem/>...</menu>}, items inline. The element names here are the wire format
 * the stand-in server follows. menuType (1 = holds a MENU_GROUP, set by ProjectUtil.markMenuGroup)
 * and reorganizeDone are runtime state, not XML.
 */
@Root(strict = false)
public class Menu {
	@ElementList( inline = true, entry = "menuItem", required = false )
	protected List<MenuItem> menuItems;
	protected int menuType;
	protected boolean reorganizeDone;

	public List<MenuItem> getMenuItems() {
		return menuItems;
	}
	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}
	public int getMenuType() {
		return menuType;
	}
	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}
	public boolean isReorganizeDone() {
		return reorganizeDone;
	}
	public void setReorganizeDone(boolean reorganizeDone) {
		this.reorganizeDone = reorganizeDone;
	}
}
