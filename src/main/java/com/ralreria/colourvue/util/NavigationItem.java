package com.ralreria.colourvue.util;

/**
 * One entry of the navigation drawer's menu: the text its row shows.
 */
public class NavigationItem {

	private String mText;

	public NavigationItem(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
