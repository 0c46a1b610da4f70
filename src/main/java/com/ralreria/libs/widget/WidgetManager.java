/*
 * Helpers that mark views as widgets by tagging them with a WidgetInfo, then search or walk view
 * trees treating those widgets as opaque. A widget child is matched or visited itself, but its own
 * children are never entered. The class also inflates layouts into a parent and toggles
 * visibility.
 */
package com.ralreria.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.libs.R;

public class WidgetManager {
	
	static public class WidgetInfo {
		static int lastId = 1;
		static Object lock = new Object();
		boolean isWidget = true;
		int uid;
		
		public WidgetInfo() {
			uid = getUID();
		}
		
		/**
		 * Hands out increasing ids starting at 1 under a shared lock, so concurrent calls never
		 * return the same uid.
		 */
		static int getUID() {
			synchronized(lock) {
				int rv = lastId;
				lastId++;
				return rv;
			}
		}
	}
	
	static public interface OnVisit {
		/** return false to stop **/
		boolean onVisit(View v);
	}
	
	public static interface OnSizeChangedListener {
		void onSizeChanged(View which, int w, int h, int oldw, int oldh);
	}
	
	/**
	 * Calling this again keeps the existing WidgetInfo, and with it the uid.
	 */
	public static void makeWidget(View v) {
		
		WidgetInfo info = getInfo(v);
		
		if (info == null)
			v.setTag(R.id.widget_info, new WidgetInfo());
	}

	public static View inflate(int viewId, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		// Because a parent is given, the inflated views are attached to it, and the parent is what
		// gets returned.
		return li.inflate(viewId, parent);
	}
	
	public static WidgetInfo getInfo(View v) {
		return (WidgetInfo) v.getTag(R.id.widget_info);
	}
	
	public static boolean isWidget(View v) {
		WidgetInfo info = getInfo(v);
		if (info == null)
			return false;
		else
			return info.isWidget;
	}

	public static View getContentView(Activity act) {
		return act.findViewById(android.R.id.content);
	}
	
	public static View findViewById(Activity act, int id) {
		return findViewById(act.findViewById(android.R.id.content), id);
	}
		
	public static View findViewById(View what, int id) {			
		View found = null;
		
		// The starting view matches only if it is not a widget. A widget passed in is still
		// searched through its children, so a widget can look up views inside itself.
		if (!isWidget(what) && what.getId() == id) {				
			found = what;
		}
		else if (what instanceof ViewGroup) {							
			ViewGroup group = (ViewGroup) what;
			int N = group.getChildCount();
			
			for (int i = 0; i < N; i++) {
				View v = group.getChildAt(i);
				// A widget child is compared by its id but never descended into, so ids inside a
				// nested widget are not found.
				if (isWidget(v)) {
					if (v.getId() == id) 
					{
						found = v;
						break;
					}
				} else {
					View other = findViewById(v, id);
					
					if (other != null)
					{
						found = other;
						break;
					}
				}
			}								
		} 
		return found;
	}
	
	public static boolean traverseViews(View view, OnVisit onVisit) {
		boolean	rv = true;

		// A false from the callback stops the walk. It is returned up through the nested calls, so
		// the whole traversal ends, and a widget child is visited without its children.
		if ((rv = onVisit.onVisit(view)) == true)
		{		
			if (view instanceof ViewGroup) {						
				ViewGroup group = (ViewGroup) view;
				int N = group.getChildCount();
				
				for (int i = 0; i < N; i++) {
					View v = group.getChildAt(i);
					
					boolean is_widget = isWidget(v);

					if (is_widget) 
					{
						if ((rv = onVisit.onVisit(v)) != true)
							break;
					} 
					else
					{
						if ((rv = traverseViews(v, onVisit)) != true)
							break;
					}
				}		
			}
		}
		
		return rv;
	}

	/**
	 * Returns true when the view was made visible. INVISIBLE counts as not visible and becomes
	 * VISIBLE; a VISIBLE view becomes GONE and returns false.
	 */
	public static boolean toggleVisibility(View v) {
		boolean rv = false;

		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			rv = true;
		}
		
		return rv;
	}
}
