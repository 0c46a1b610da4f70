/*
 * Wraps the support-library drawer layout so that small handle views ride along the edge of a left
 * or right drawer, toggle that drawer when tapped and start a drag when touched.
 * onInterceptTouchEvent claims any single-pointer gesture that begins inside a handle's bounds,
 * and onTouchEvent then shifts the event coordinates so the drawer is dragged as if from the
 * screen edge. An internal DrawerListener moves each handle during slides, pins it with margins
 * when a drawer opens or closes and forwards every callback to an optional SmartDrawerListener.
 * defaultSetup and basicSetup wire a ModiPage drawer and its left handle into an expected child
 * layout.
 */
package com.ralreria.libs.modipage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.widget.WidgetManager;
import com.ralreria.libs.utils.svg.SVGUtils;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;

import java.io.IOException;

public class SmartDrawerLayout extends DrawerLayout {
	
	public static final int VERSION = 1;
	
	static final String TAG = SmartDrawerLayout.class.getSimpleName();
	/**
	 * Compared against dis2 of the down and up points, so the tolerance is the square of 10 dp in
	 * pixels.
	 */
	static final float CLICK_TOLERANCE = 
			DeviceInfo.dpToPixels(10) * DeviceInfo.dpToPixels(10);
	
	DrawerListener mMyDrawerListener;
	boolean mEnableHandleFadeOut;
	
	View mLeftHandle;
	Vector2D mTouchDown;
	Vector2D mTouchUp;
	Rect mLeftHandleBound;
	/**
	 * Set by onInterceptTouchEvent and read by onTouchEvent for the rest of the gesture, because
	 * once interception returns true later events go straight to onTouchEvent.
	 */
	boolean mTouchingLeftHandle;
	
	View mRightHandle;
	Rect mRightHandleBound;
	boolean mTouchingRightHandle;
	
	ModiPage mModiPage;
	
	public SmartDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SmartDrawerLayout(Context context){
		super(context);
		init();
	}
	
	private void init() {
		mEnableHandleFadeOut = false;
		
		mTouchDown = new Vector2D();
		mTouchUp = new Vector2D();
		
		// A zero color is fully transparent, so the content is not dimmed while a drawer is open.
		setScrimColor(0);
		
		mMyDrawerListener = new DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				
				if (mSmartDrawerListener != null) {
					mSmartDrawerListener.onDrawerStateChanged(SmartDrawerLayout.this, newState);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				int gd = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
				
				if (gd == Gravity.LEFT && mLeftHandle != null) {
					// Shifts the handle so its left edge meets the drawer's current right edge;
					// clearAnimation also cancels any pending fade-out from an earlier close.
					mLeftHandle.offsetLeftAndRight(drawerView.getRight() - mLeftHandle.getLeft());
					mLeftHandle.clearAnimation();
				}
				
				if (gd == Gravity.RIGHT && mRightHandle != null) {
					mRightHandle.offsetLeftAndRight(drawerView.getLeft() - mRightHandle.getRight());
					mRightHandle.clearAnimation();
				}
				
				if (mSmartDrawerListener != null) {
					mSmartDrawerListener.onDrawerSlide(SmartDrawerLayout.this, drawerView, slideOffset);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				int gd = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
				
				// Offsets from onDrawerSlide do not survive a layout pass, so the open position is
				// also stored as a margin.
				if (gd == Gravity.LEFT && mLeftHandle != null) {
					((MarginLayoutParams)mLeftHandle.getLayoutParams()).leftMargin = drawerView.getRight();
					mLeftHandle.requestLayout();
				}
				
				if (gd == Gravity.RIGHT && mRightHandle != null) {
					((MarginLayoutParams)mRightHandle.getLayoutParams()).rightMargin = getWidth() - drawerView.getLeft();
					mRightHandle.requestLayout();
				}
				
				if (mSmartDrawerListener != null) {
					mSmartDrawerListener.onDrawerOpened(SmartDrawerLayout.this, drawerView);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				int gd = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
				
				if (gd == Gravity.LEFT && mLeftHandle != null) {
					((MarginLayoutParams)mLeftHandle.getLayoutParams()).leftMargin = 0;
					mLeftHandle.requestLayout();
					
					// The fade starts after a 10 second offset, lasts 1 second and stays applied
					// through fillAfter until the next slide clears it.
					if (mEnableHandleFadeOut) {
						mLeftHandle.startAnimation(getFadeOutAnimation());
					}
				}
				
				if (gd == Gravity.RIGHT && mRightHandle != null) {
					((MarginLayoutParams)mRightHandle.getLayoutParams()).rightMargin = 0;
					mRightHandle.requestLayout();
					
					if (mEnableHandleFadeOut) {
						mRightHandle.startAnimation(getFadeOutAnimation());
					}
				}
				
				if (mSmartDrawerListener != null) {
					mSmartDrawerListener.onDrawerClosed(SmartDrawerLayout.this, drawerView);
				}
			}
		};
		
		// mMyDrawerListener must be assigned before this call, since the overridden
		// setDrawerListener throws for any other listener.
		setDrawerListener(mMyDrawerListener);
	}
	
	/**
	 * Finds the activity's SmartDrawerLayout, lays it out with defaultSetup and sets its ModiPage
	 * up from the config. Returns null when the activity has no drawer or the setup failed.
	 */
	public static SmartDrawerLayout basicSetup(SignalActivity activity, ModiPageConfig config) {
		// One-element array so the anonymous visitor can store its result; the visitor returns
		// false once a SmartDrawerLayout has been recorded.
		final SmartDrawerLayout[] found = new SmartDrawerLayout[1];
		WidgetManager.traverseViews(WidgetManager.getContentView(activity), new WidgetManager.OnVisit() {
			@Override
			public boolean onVisit(View v) {
				if (v instanceof SmartDrawerLayout) found[0] = (SmartDrawerLayout) v;
				return found[0] == null;
			}
		});
		SmartDrawerLayout drawer = found[0];
		if (drawer == null) return null;
		
		ModiPage modiPage = drawer.defaultSetup(activity);
		if (modiPage == null) return null;
		
		modiPage.setAppName(config.appName);
		modiPage.setDelegate(config.delegate);
		modiPage.setHighlightColor(config.highlightColor);
		modiPage.setPremiumPackageName(config.premiumPackageName);
		modiPage.setup();
		
		return drawer;
	}
	
	@Deprecated
	public ModiPage defaultSetup(SignalActivity activity) {
		
		// Width is the smaller of 60% of the screen width and 6 times ppc; for example 1000 px
		// against 900 gives 600, and padding becomes 60, never below 1.
		int modipageWidth = (int)Math.min(0.6*DeviceInfo.getScreenWidth(), 6.0*DeviceInfo.ppc());
		int modipagePadding = (int)(modipageWidth*0.1);
		if (modipagePadding <= 1) modipagePadding = 1;
		
		
		
		// Only the opened callback does work, reporting the opening through ModiPage.
		SmartDrawerLayout.SmartDrawerListener listener =
				new SmartDrawerLayout.SmartDrawerListener() {
			
			@Override
			public void onDrawerStateChanged(SmartDrawerLayout caller, int newState) {}
			
			@Override
			public void onDrawerSlide(SmartDrawerLayout caller, View drawerView,
					float slideOffset) {}
			
			@Override
			public void onDrawerOpened(SmartDrawerLayout caller, View drawerView) {
				ModiPage.flurryTrackingOfModiPageOpened();
			}
			
			@Override
			public void onDrawerClosed(SmartDrawerLayout caller, View drawerView) {}
		};
		
		this.setSmartDrawerListener(listener);
		
		try{
			
			Vector2D docSize = SVGUtils.decodeSize("asset://libs/ModiPage/lefthandle.svg");
			if (docSize != null && docSize.x > 0 && docSize.y > 0) {
				
				final int leftHandleWidth = (int)(modipageWidth*0.1);
				// Keeps the SVG's aspect ratio: with width 600 the handle is 60 px wide, and a 20
				// by 80 document gives a height of 240.
				final int leftHandleHeight = (int)(leftHandleWidth * docSize.y / docSize.x);
				
				Bitmap leftHandle = SVGUtils
						.easyDecodeAsBitmap("asset://libs/ModiPage/lefthandle.svg", 
								leftHandleWidth, leftHandleHeight, Bitmap.Config.ARGB_8888);
				
				// Expects child 0 to be a ViewGroup whose last child is the handle ImageView; a
				// different layout raises ClassCastException, which is not caught here.
				ViewGroup group = (ViewGroup)this.getChildAt(0);
				
				ImageView leftHandleView = (ImageView)group.getChildAt(group.getChildCount()-1);
				leftHandleView.getLayoutParams().width = leftHandleWidth;
				leftHandleView.getLayoutParams().height = leftHandleHeight;
				leftHandleView.setImageBitmap(leftHandle);
				setLeftHandle(leftHandleView);
				

				setEnableHandleFadeOut(true);
				
			}else{
				// A missing or non-positive document size is routed through the IOException
				// handler, so the method returns null.
				throw new IOException("SVG file's document width and document height are not set properly");
			}
			
			// The drawer itself is expected to be this layout's last child.
			mModiPage = (ModiPage)this.getChildAt(this.getChildCount()-1);
			mModiPage.getLayoutParams().width = modipageWidth;
			mModiPage.setPadding(modipagePadding, modipagePadding, modipagePadding, modipagePadding);
			
			mModiPage.setAppName(AppKeys.getAppName());
			// Query parameters carry the package name, the app version code and this class's
			// VERSION.
			String suggestionURL = "http://www.appvendor.example/mobile/android/appsuggestions.php?"
					+ "app=" + AppKeys.getPackageName();
			suggestionURL += "&app_versioncode=" + AppKeys.getVersionCode();
			suggestionURL += "&modipage_versioncode=" + SmartDrawerLayout.VERSION;
			mModiPage.setSuggestionURL(suggestionURL);
			
			activity.getSignals().registerAll(mModiPage);
			
			return mModiPage;
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	
		return null;
	}
	
	AlphaAnimation getFadeOutAnimation() {
		AlphaAnimation a = new AlphaAnimation(1, 0);
		a.setDuration(1000);
	    a.setFillAfter(true);
	    a.setStartOffset(10000);
	    return a;
	}
	
	@Override
	public void setDrawerListener(DrawerListener listener) {
		if (listener != mMyDrawerListener) {
			throw new RuntimeException("You must use setSmartDrawerListener instead");
		}else{
			super.setDrawerListener(listener);
		}
	}
	
	
	public void setEnableHandleFadeOut(boolean enable) {
		mEnableHandleFadeOut = enable;
	}
	
	SmartDrawerListener mSmartDrawerListener;
	public void setSmartDrawerListener(SmartDrawerListener listener) {
		mSmartDrawerListener = listener;
	}
	
	/**
	 * Passing null detaches the handle from touch handling but leaves the existing bounds
	 * rectangle in place for reuse.
	 */
	public void setLeftHandle(View leftHandleView) {
		mLeftHandle = leftHandleView;
		
		if (mLeftHandle != null) {
			
			if (mLeftHandleBound == null) {
				mLeftHandleBound = new Rect();
			}
			
			mLeftHandle.setClickable(true);
			// A tap toggles the left drawer, opening it when closed and closing it when open.
			mLeftHandle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isDrawerOpen(Gravity.LEFT)) {
						closeDrawer(Gravity.LEFT);
					}else{
						openDrawer(Gravity.LEFT);
					}
				}
			});
		}
		
	}
	
	public void setRightHandle(View rightHandleView) {
		mRightHandle = rightHandleView;
		
		if (mRightHandle != null) {
			
			if (mRightHandleBound == null) {
				mRightHandleBound = new Rect();
			}
			
			mRightHandle.setClickable(true);
			mRightHandle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isDrawerOpen(Gravity.RIGHT)) {
						closeDrawer(Gravity.RIGHT);
					}else{
						openDrawer(Gravity.RIGHT);
					}
				}
			});
		}
	}

	/**
	 * mModiPage is set only by defaultSetup; openDrawer skips the call when it is null, while
	 * isDrawerOpen and closeDrawer pass it through as it is.
	 */
	public void openDrawer() {
		if (mModiPage != null) {
			openDrawer(mModiPage);
		}
	}
	
	public boolean isDrawerOpen() {
		return isDrawerOpen(mModiPage);
	}
	
	public void closeDrawer() {
		closeDrawer(mModiPage);
	}
	
	/**
	 * Returns true when it closed the left drawer, so the caller can skip its own back handling,
	 * and false when nothing was closed.
	 */
	public boolean onBackPressed() {
		
		boolean res = true;
		if (isDrawerOpen(Gravity.LEFT)) {
			closeDrawer(Gravity.LEFT);
		}else if (isDrawerOpen(Gravity.LEFT)) {
			closeDrawer(Gravity.LEFT);
		}else{
			res = false;
		}
				
		return res;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action = ev.getActionMasked();
		
		float x = ev.getX(), y = ev.getY();
		
		if(mTouchingLeftHandle || mTouchingRightHandle){
			
			boolean clicked = false;
			
			if(action==MotionEvent.ACTION_DOWN){
				mTouchDown.set(x, y);
			}
			
			if(action==MotionEvent.ACTION_UP){
				mTouchUp.set(x, y);
				
				// A down and up closer than the tolerance count as a tap: the event is turned into
				// a cancel so the drawer does not treat it as a drag, and the handle's click
				// toggles the drawer instead.
				if(mTouchDown.dis2(mTouchUp)<CLICK_TOLERANCE){
					// it is a click, don't pass on
					ev.setAction(MotionEvent.ACTION_CANCEL);
					clicked = true;
				}
			}
			
			// move the event so the drawer is dragged as if from its edge
			if(mTouchingLeftHandle){
				// Rebases the touch so the drag appears to begin at x = 0; a touch down at 30 that
				// moves to 80 is reported at 50.
				float dx = x - mTouchDown.x;
				ev.setLocation(dx, y);
				
				if(clicked){
					mLeftHandle.performClick();
				}
			}
			
			if(mTouchingRightHandle){
				// Mirrors the left case against the right edge; with a width of 1000, a touch down
				// at 970 that moves to 900 is reported at 930.
				float dx = getWidth() - mTouchDown.x + x;
				ev.setLocation(dx, y);
				if(clicked){
					mRightHandle.performClick();
				}
			}
			
		}
		
		return super.onTouchEvent(ev);
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean result;
		
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		
		// The flags are cleared on every intercepted event, so a handle counts only when the
		// current event lies inside its bounds.
		mTouchingLeftHandle = false;
		mTouchingRightHandle = false;
		
		// Multi-touch events never select a handle and fall through to the normal drawer
		// interception.
		if(ev.getPointerCount()==1){
			
			if (mLeftHandle != null) {
				// Bounds are refreshed from the handle's current position on each event, since
				// slides and margin changes move it.
				mLeftHandleBound.left = mLeftHandle.getLeft();
				mLeftHandleBound.right = mLeftHandle.getRight();
				mLeftHandleBound.top = mLeftHandle.getTop();
				mLeftHandleBound.bottom = mLeftHandle.getBottom();
				
				if(mLeftHandleBound.contains(x, y)){
					mTouchingLeftHandle = true;
				}
			}
			
			if (mRightHandle != null) {
				mRightHandleBound.left = mRightHandle.getLeft();
				mRightHandleBound.right = mRightHandle.getRight();
				mRightHandleBound.top = mRightHandle.getTop();
				mRightHandleBound.bottom = mRightHandle.getBottom();
				
				if(mRightHandleBound.contains(x, y)){
					mTouchingRightHandle = true;
				}
			}
		}
		
		// Claiming the gesture keeps the handle from receiving it directly, so clicks are produced
		// by onTouchEvent through performClick.
		if(mTouchingLeftHandle || mTouchingRightHandle){
			result = true;
		}else{
			result = super.onInterceptTouchEvent(ev);
		}
		
		return result;
		
	}
	
	/**
	 * Same callbacks as DrawerListener, each also given the layout that raised it.
	 */
	public static interface SmartDrawerListener{
		void onDrawerStateChanged(SmartDrawerLayout caller, int newState);
		void onDrawerSlide(SmartDrawerLayout caller, View drawerView, float slideOffset);
		void onDrawerOpened(SmartDrawerLayout caller, View drawerView);
		void onDrawerClosed(SmartDrawerLayout caller, View drawerView);
	}
	
}
