/*
 * Static helpers that act directly on the Android views passed in. They move views in and out of
 * parents, change layout parameters, show or hide the soft keyboard and iterate a group's live
 * children. Other helpers apply a feature only on API levels that have it. The only shared state
 * is a static scratch array used while searching ancestors for a FrameLayout.
 */
package com.ralreria.libs.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.ralreria.utils.DeviceInfo;

import java.util.Iterator;

public class ViewUtils {
	
	public static boolean disableHardwareAcceleration(View view)
	{
		// setLayerType exists only from API 11, so older devices get false and keep their current
		// rendering.
		if (DeviceInfo.getAPILevel() < 11)
			return false;

		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return true;
	}

	public static void removeFromSuperView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null)
			parent.removeView(view);
	}

	public static boolean isVisible(View view){
		return view.getVisibility() == View.VISIBLE;
	}

	public static void hideKeyboard(View anyView){
		 InputMethodManager imm = (InputMethodManager)anyView.getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
	     imm.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
	}
	public static void showKeyboard(View theView){
		 InputMethodManager imm = (InputMethodManager)theView.getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
	     imm.showSoftInput(theView, 0);
	}
	public static void addViewBefore(ViewGroup parent,View refView,View newView){
		// Inserting at refView's index pushes refView one place to the right. If refView is not a
		// child, indexOfChild gives -1: addView treats that as append, while addViewAfter then
		// inserts at position 0.
		parent.addView(newView,parent.indexOfChild(refView));
	}
	public static void addViewAfter(ViewGroup parent,View refView,View newView){
		parent.addView(newView,1+parent.indexOfChild(refView));
	}

	public static void wrapContent(View v){
		ViewGroup.LayoutParams p=v.getLayoutParams();
		p.width=ViewGroup.LayoutParams.WRAP_CONTENT;
		p.height=ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	public static void matchParent(View v){
		ViewGroup.LayoutParams p=v.getLayoutParams();
		p.width=ViewGroup.LayoutParams.MATCH_PARENT;
		p.height=ViewGroup.LayoutParams.MATCH_PARENT;
	}
	public static FrameLayout wrapInFrameLayout(View v){
		FrameLayout l=new FrameLayout(v.getContext());
		ViewGroup.LayoutParams p=v.getLayoutParams();
		ViewGroup parent=(ViewGroup)v.getParent();
		// The index is read before the removal, so the frame takes the view's old position; a view
		// at index 2 leaves the frame at index 2.
		int index=-1;
		if(parent!=null){
			index=parent.indexOfChild(v);
			parent.removeView(v);
		}

		l.addView(v);
		if(parent!=null)
			parent.addView(l,index);

		l.setLayoutParams(p);
		// The frame keeps the original params, but the child gets FrameLayout params with only
		// width and height copied, so fields such as margins are not carried over.
		v.setLayoutParams(new FrameLayout.LayoutParams(p.width,p.height));
		return l;
	}
	static FrameLayout[] layoutList=new FrameLayout[5];
	/**
	 * Walks up from v, itself included, through its parents. Each FrameLayout found is pushed into
	 * slot 0, so slot 0 ends as the farthest ancestor FrameLayout. Example: v inside FrameLayout
	 * A, inside a LinearLayout, inside FrameLayout B fills the slots as [B, A] and returns B.
	 */
	public static FrameLayout lastFrameLayout(View v){
		FrameLayout ret=null;
		for(int i=0;i<layoutList.length;i++){
			layoutList[i]=null;
		}
		while(v!=null){
			
			if(v instanceof FrameLayout){
				for(int i=layoutList.length-1;i>0;--i){
					layoutList[i]=layoutList[i-1];
				}
				ret=(FrameLayout)v;
				layoutList[0]=ret;
			}
			try{
			// The cast fails once the parent is not a View, which ends the walk.
			v=(View)v.getParent();
		}
		catch(Exception e){
			v=null;
			
		}
		}
		// only the outermost FrameLayout (slot 0) is taken
		for(int i=0;i>=0;--i){
			if(layoutList[i]!=null){
				ret=layoutList[i];
				break;
			}
		}
		for(int i=0;i<layoutList.length;i++){
			layoutList[i]=null;
		}
		return ret;
	}
	public static Iterable<View> childIterable(final ViewGroup parent){
		return new ChildIterable(parent);
	}
	static class ChildIterable implements Iterable<View>{
		ViewGroup mView;
		public ChildIterable(ViewGroup view) {
			mView=view;
		}
		public Iterator<View> iterator(){
			return new ChildIterator(mView);
		}

	}
	static class ChildIterator implements Iterator<View>{
		ViewGroup mView;
		int index=0;
		public ChildIterator(ViewGroup v) {
			mView=v;
		}
		public boolean hasNext() {
			return index < mView.getChildCount();
		}
		public View next(){
			View ret=mView.getChildAt(index);
			index++;
			return ret;
		}
		public void remove(){
			// Stepping back first makes the next call to next() return the child that slid into
			// the removed slot.
			index--;
			mView.removeViewAt(index);
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view,Drawable drawable){
		if(DeviceInfo.getAPILevel()<16){
			view.setBackgroundDrawable(drawable);
		}
		else
		view.setBackground(drawable);
	}
	public static void setAlwaysConsumeTouch(View view){
		view.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes every touch, so the view's own touch handling and click
				// listeners never run.
				return true;
			}
		});
	}
	public static void disableScrollEdgeFading(ScrollView scroll)
	{
		scroll.setVerticalFadingEdgeEnabled(false);
		scroll.setHorizontalFadingEdgeEnabled(false);
		if (DeviceInfo.getAPILevel() >=9)
		{
			scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		}
	}
}
