package com.ralreria.colourvue.util;

/**
 * Listener for selections made in the navigation drawer.
 */
public interface NavigationDrawerCallbacks {
  
  /**
   * Called when an item in the navigation drawer is selected.
   */
  void onNavigationDrawerItemSelected(int position);
  
}
