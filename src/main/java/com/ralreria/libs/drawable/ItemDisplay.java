/*
 * Keeps an ordered list of bitmap items, each placed in content coordinates by its own matrix, and
 * draws them in list order, so later items appear over earlier ones, optionally with a background
 * fill and edit handles around the focused item. setMatrix stores the content-to-view matrix and
 * its inverse `inv`; `inv` converts view coordinates into content coordinates for touch points and
 * for the bounds of newly added items. onTouch feeds each MotionEvent into one shared TouchEvent
 * and offers it first to the enabled handles, then to the visible items from the topmost down.
 * After handling it repositions the handles and notifies the change listener. The three handles
 * are Items themselves: the rotate handle rescales and turns its target, the move handle shifts
 * it, and the delete handle removes it on release.
 */
package com.ralreria.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralreria.colourvue.R;
import com.ralreria.libs.utils.events.TouchEvent;
import com.ralreria.libs.utils.events.TouchMSRGesture;
import com.ralreria.math.MatrixUtils;
import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemDisplay extends Drawable implements View.OnTouchListener
{
	private static final String TAG = "ItemDisplay";
	/**
	 * Reported as the intrinsic and minimum size, used as the background fill area, and used as
	 * the fallback reference area in addItem(Bitmap, int).
	 */
	int contentWidth;
	int contentHeight;
	/**
	 * Content-to-view transform set by setMatrix (identity until then); `inv` is its inverse,
	 * mapping view points back into content space.
	 */
	public Matrix matrix = new Matrix();
	public Matrix inv = new Matrix();
	/**
	 * Scratch values written by the addItem overloads while computing an item's first bounds.
	 */
	float left;
	float top;
	Resources resources;
	MoveItem moveObject;
	ScaleItem scaleObject;
	DeleteItem deleteObject;
	Bitmap closeBtnBmp;
	float origDist;
	Vector2D origPos;
	ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Starts false: until setAllowMovement(true), onTouch ignores events and draw shows no
	 * handles.
	 */
	boolean allowmovement;
	boolean isMoving = false;
	float MINDECREASEFACTOR = 5f;
	float MAXINCREASEFACTOR = 2f;
	float scaleFactor = 1;
	Paint paint = new Paint();
	/**
	 * Host area in view coordinates, given by setSuperDimensions; addItem centres new items in it
	 * and treats 0 as unknown.
	 */
	int superWidth = 0;
	int superHeight = 0;
	public boolean showItemControls = true;
	public boolean canCloseItem = true;
	public boolean addRotateHelper = true;
	public boolean addMoveHelper = false;
	public boolean singleTouchOnly = false;
	/**
	 * Counts constructions across all instances; it is only logged.
	 */
	static int INIT_COUNT = 0;
	RectF origRect;
	RectF testRect;
	/**
	 * Set through setAlpha and applied to item bitmaps only, not to the background fill or the
	 * handles.
	 */
	int globalAlpha = 255;
	/**
	 * Largest gesture translation, in content units, that still counts as a click; setMatrix
	 * recomputes it from the view scale.
	 */
	double CLICK_THRES = 30;
	OnChangedListener mOnChanged = null;
	OnItemClickedListener mOnItemClicked = null;
	OnItemRemovedListener mOnItemRemoved = null;
	/**
	 * ARGB colour; draw fills the content rectangle with it only when its alpha byte is non-zero,
	 * so the default 0 means no fill.
	 */
	public int backgroundColor = 0;

	public static interface OnChangedListener
	{
		void OnChanged(ItemDisplay id);
	}

	public static interface OnItemClickedListener
	{
		void onItemClicked(ItemDisplay display, int index);
	}

	public static interface OnItemRemovedListener
	{
		void onItemRemoved(ItemDisplay display, int index);
	}

	/**
	 * Decodes the close and cursor bitmaps once; the move and rotate handles share the cursor
	 * bitmap, and the paint flags smooth bitmaps drawn through scaled or rotated matrices.
	 */
	public ItemDisplay(Resources r)
	{
		resources = r;
		closeBtnBmp = null;
		closeBtnBmp = BitmapFactory.decodeResource(r, R.drawable.close_btn);
		Bitmap cursorBitmap = BitmapFactory.decodeResource(r, R.drawable.cursor_pointer);

		moveObject = new MoveItem(this, cursorBitmap);
		scaleObject = new ScaleItem(this, cursorBitmap);
		deleteObject = new DeleteItem(this, closeBtnBmp);

		INIT_COUNT++;
		Log.d(TAG, "init count = " + INIT_COUNT);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);
	}

	public void setContentSize(int width, int height)
	{
		// Invalidates only on a real change, so repeated layout calls with the same size cause no
		// redraw.
		if(width != contentWidth || height != contentHeight)
		{
			contentWidth = width;
			contentHeight = height;
			invalidateSelf();
		}
	}
	
	public void setCloseBitmap(Bitmap bmp)
	{
		deleteObject.setBitmap(bmp);
	}
	
	public void setAdjustBitmap(Bitmap bmp)
	{
		moveObject.setBitmap(bmp);
		scaleObject.setBitmap(bmp);
	}

	public synchronized Matrix[] getItemMatricies()
	{
		// Returns independent copies in list order, so the caller may change them without moving
		// any item.
		Matrix[] mats = new Matrix[items.size()];
		for(int i = 0; i < items.size(); i++)
		{
			mats[i] = new Matrix(items.get(i).matrix); 
		}
		return mats;
	}

	public synchronized void getItemMatricies(Matrix[] matrices)
	{
		// Reuses the caller's Matrix objects, creates one only for null slots, and stops at the
		// shorter of the two lengths.
		for(int i = 0; i < items.size() && i < matrices.length; i++)
		{
			if(matrices[i] == null) matrices[i] = new Matrix();
			matrices[i].set(items.get(i).matrix);
		}
	}

	public synchronized void setItemMatricies(Matrix[] matrices)
	{
		// Index-aligned with the item list: extra matrices are ignored, and items past the array's
		// end keep their matrices; each setMatrix also refreshes the inverse and the handles.
		for(int i = 0; i < items.size() && i < matrices.length; i++)
		{
			items.get(i).setMatrix(matrices[i]);
		}
		invalidateSelf();
	}

	public synchronized void drawFinal(Canvas canvas)
	{
		// draws the items only, without the edit controls
		for(int i = 0; i < items.size(); i++)
		{
			Item i2 = items.get(i);
			if(i2.bitmap != null && i2.visible)
			{
				// The paint is shared with the background fill in draw, so its colour is reset to
				// opaque white before globalAlpha is applied, otherwise the fill colour would tint
				// the bitmap.
				paint.setColor(0xFFFFFFFF);
				paint.setAlpha(globalAlpha);
				canvas.drawBitmap(i2.bitmap, i2.matrix, paint);
			}
		}
	}

	/**
	 * Draws the background, then the items, then the handles of the focused item.
	 */
	@Override
	public synchronized void draw(Canvas canvas)
	{
		// Unsigned shift isolates the alpha byte: 0x80FF0000 gives 128 and fills, 0x00FFFFFF gives
		// 0 and skips.
		if(((backgroundColor >>> 24) & 0xFF) > 0)
		{
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			int w = contentWidth;
			int h = contentHeight;
			
			canvas.drawRect(0, 0, w, h, paint);			
		}
		
		for(int i = 0; i < items.size(); i++)
		{
			Item i2 = items.get(i);
			if(i2.bitmap != null && i2.visible)
			{
				paint.setColor(0xFFFFFFFF);
				paint.setAlpha(globalAlpha);
				canvas.drawBitmap(i2.bitmap, i2.matrix, paint);
			}
		}


		// Handles appear only while editing is allowed, controls are shown and there is at least
		// one item; each also needs a target and a bitmap. The rotate handle is drawn last, so it
		// is on top.
		if(allowmovement && showItemControls && items.size() > 0) {
			if(canCloseItem)
			{
				if(deleteObject.targetItem != null && deleteObject.bitmap != null)
					canvas.drawBitmap(deleteObject.bitmap, deleteObject.getDrawMatrix(), null);
			}

			if(addMoveHelper) 
			{
				if(moveObject.targetItem != null && moveObject.bitmap != null)
					canvas.drawBitmap(moveObject.bitmap, moveObject.getDrawMatrix(), null);
			}

			if(addRotateHelper) 
			{
				if(scaleObject.targetItem != null && scaleObject.bitmap != null)
					canvas.drawBitmap(scaleObject.bitmap, scaleObject.getDrawMatrix(), null);
			}

			
		}
		if(testRect != null)
		{
			Paint testPaint = new Paint();
			testPaint.setColor(Color.parseColor("#000000"));
			canvas.drawRect(testRect, testPaint);
		}
	}

	/**
	 * Centres the bitmap's pixel size in the host area in view coordinates, maps that box into
	 * content space through inv, then shifts it at random. Example: host 1000 wide, bitmap 200x100
	 * and identity inv give x 400..600; size is 200, so each offset lies in [-30, 30), that is up
	 * to 15% of the larger side.
	 */
	public synchronized Item addItem(Bitmap itemBmp)
	{
		float itemHeight = itemBmp.getHeight();
		float itemWidth = itemBmp.getWidth();

		left = ((superWidth)-itemWidth)/2;
		top = ((superHeight)-itemHeight)/2;

		RectF bounds = new RectF();
		bounds.left = left;
		bounds.top = top;
		bounds.right = left+itemWidth;
		bounds.bottom = top+itemHeight;

		inv.mapRect(bounds);

		float size = 0;

		// Uses the larger side of the mapped box, so the random spread grows with the item's size.
		if(bounds.width() < bounds.height())
		{
			size = bounds.height();
		}

		else size = bounds.width();

		double offsetx =  size * (Math.random() - 0.5);
		double offsety =  size * (Math.random() - 0.5);

		bounds.offset( (float) (offsetx*0.3), (float) (offsety*0.3) );

		return addItem(itemBmp, bounds);
	}

	/**
	 * The reference area is the host size if known, else the content size, else the bitmap itself;
	 * a scaleHow outside 1..4 keeps scale 1. Example: area 1000x500 and bitmap 200x200 give ratios
	 * 5 and 2.5; mode 3 gives a 500x500 box at (250,0), and mode 4 a 1000x1000 box at (0,-250).
	 */
	public synchronized Item addItem(Bitmap bmp, int scaleHow)
	{
		float bmpWidth = bmp.getWidth();
		float bmpHeight = bmp.getHeight();
		float w = 0;
		float h = 0;

		if(superWidth > 0) w = superWidth;
		else if(contentWidth > 0) w = contentWidth;
		else w = bmpWidth;
		if(superHeight > 0) h = superHeight;
		else if(contentHeight > 0) h = contentHeight;
		else h = bmpHeight;

		float ratioW = w/bmpWidth;
		float ratioH = h/bmpHeight;
		float sFactor = 1;
		// 1: fit width, 2: fit height, 3: fit inside, 4: fill
		switch(scaleHow)
		{
		case 1: sFactor = ratioW; break;
		case 2: sFactor = ratioH; break;
		case 3: sFactor = Math.min(ratioW, ratioH); break;
		case 4: sFactor = Math.max(ratioW, ratioH); break;
		}
	
		bmpWidth = bmpWidth * sFactor;
		bmpHeight = bmpHeight * sFactor;
				
		RectF bounds = new RectF();
		bounds.left = (w-bmpWidth)/2;
		bounds.top = (h-bmpHeight)/2;
		bounds.right = bounds.left+bmpWidth;
		bounds.bottom = bounds.top+bmpHeight;

		inv.mapRect(bounds);

		return addItem(bmp, bounds);
	}
	
	/**
	 * The centre is in view coordinates and the box keeps the bitmap's pixel size before it is
	 * mapped through inv; unlike the other overloads, this one returns nothing.
	 */
	public synchronized void addItem(Bitmap bmp, Vector2D center)
	{
		float itemHeight = bmp.getHeight();
		float itemWidth = bmp.getWidth();

		left = ((center.x)-itemWidth/2f);
		top = ((center.y)-itemHeight/2f);

		RectF bounds = new RectF(left, top, left + itemWidth, top + itemHeight);

		inv.mapRect(bounds);

		addItem(bmp, bounds);
	}


	/**
	 * Bounds are in content coordinates; the new item goes on top of the list and is focused at
	 * once, which retargets all three handles to it.
	 */
	public synchronized Item addItem(Bitmap bmp, RectF bounds)
	{
		Item item = new Item(this, bmp, bounds);
		items.add(item);

		invalidateSelf();

		int itemIndex = items.size() - 1;
		setEditable(itemIndex);
		return item;
	}

	/**
	 * Compares by identity, not equals(), returns the first match and gives null when nothing
	 * matches.
	 */
	public synchronized Item getItemWithUserData(Object userData)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).userData == userData)
			{
				return items.get(i);
			}
		}
		return null;
	}

	public synchronized Item getItem(int index)
	{
		return items.get(index);
	}

	public synchronized int getItemCount()
	{
		return items.size();
	}

	/**
	 * Clears focus on all items and then focuses the item at index, retargeting all three
	 * handles. A negative index leaves every item unfocused, and the handles keep their previous
	 * target. An empty list does nothing.
	 */
	public synchronized void setEditable(int index)
	{
		for(int i = 0; i < items.size() ; i++)
		{
			if(i < items.size()) items.get(i).focused = false;			

			// The check runs after item i is cleared, so when i reaches index that item is focused
			// again and the handles are retargeted; the chosen item ends up focused, and the
			// handles may be retargeted twice in one call.
			if(index >= 0 && !items.get(index).focused)
			{
				items.get(index).focused = true;
				moveObject.setTarget(items.get(index));
				scaleObject.setTarget(items.get(index));
				deleteObject.setTarget(items.get(index));
			}
		}
	}
	
	public void setOnChangedListener(OnChangedListener listener)
	{
		this.mOnChanged = listener;
	}
	
	public void setOnItemClickedListener(OnItemClickedListener listener)
	{
		this.mOnItemClicked = listener;
	}
	
	public void setOnItemRemovedListener(OnItemRemovedListener listener)
	{
		this.mOnItemRemoved = listener;
	}

	/**
	 * onTouch calls this once for every event it processes, whether or not an item moved.
	 */
	void changed()
	{
		if(this.mOnChanged != null)
		{
			this.mOnChanged.OnChanged(this);
		}
	}

	synchronized void itemClicked(Item item)
	{
		if(this.mOnItemClicked != null)
		{
			// Handles are not in the list, so clicks that their inherited touch code reports find
			// index -1 and are not passed on.
			int index = itemIndex(item);
			if(index != -1)
				this.mOnItemClicked.onItemClicked(this, index);
		}
	}

	public synchronized int itemIndex(Item item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized boolean removeItem(int index) 
	{
		// An out-of-range index throws; handles pointing at the removed item lose their target so
		// they stop drawing, and the listener gets the index the item had before removal.
		Item item = items.get(index);
		items.remove(index);

		if(this.moveObject.targetItem == item) moveObject.targetItem = null;
		if(this.scaleObject.targetItem == item) scaleObject.targetItem = null;
		if(this.deleteObject.targetItem == item) deleteObject.targetItem = null;

		if(this.mOnItemRemoved != null)
		{
			this.mOnItemRemoved.onItemRemoved(this, index);
		}

		invalidateSelf();
		return true; 
	}   

	public synchronized boolean removeItem(Item item) 
	{ 
		int index = itemIndex(item);
		// Returns false for an item not in the list; otherwise removal always reports true.
		if(index < 0) return false;
		return removeItem(index); 
	}

	/**
	 * Every Item.onMatrixChanged ends here, so any matrix change on an item moves the handles that
	 * target it. Targets come only from the item list or null, so a handle's own matrix change
	 * matches no target and does not recurse.
	 */
	public synchronized void forceReadjust(Item item)
	{
		boolean conditionsMet = false;

		if(moveObject.targetItem == item)
		{
			moveObject.readjust();
			conditionsMet = true;
		}

		if(scaleObject.targetItem == item)
		{
			scaleObject.readjust();
			conditionsMet = true;
		}

		if(deleteObject.targetItem == item)
		{
			deleteObject.readjust();
			conditionsMet = true;
		}

		if(conditionsMet) invalidateSelf();
	}


	@Override
	public synchronized boolean onTouch(View v, MotionEvent event)
	{
		if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
			Log.d(TAG, "pointer up in itemdisplay");
		
		boolean inEventFlag = false;
		
		// The event is recorded before the early returns, so the shared touch state keeps pointer
		// tracking current even while nothing can be edited.
		curTouchState.onTouchEvent(event);
		
		// Returning false lets the view's own touch handling take the event.
		if(items.size() == 0) return false;
		
		if(!this.allowmovement) return false;
		{

			// Three or more pointers, or two when singleTouchOnly is set, cancel the gesture; the
			// cancel branch below then snaps the handles back and reports the event unclaimed.
			if(event.getPointerCount() >= 3)
			{
				curTouchState.cancel();
			}

			if(event.getPointerCount() >= 2 && singleTouchOnly)
			{
				curTouchState.cancel();
			}

			// touchPoint receives the first pointer through the matrix given to curTouchState in
			// setMatrix, in the same content space that hitTest expects.
			if(curTouchState.getLastAction() == MotionEvent.ACTION_DOWN)
			{
				curTouchState.getPoint(0, touchPoint);
			}
			else
			{
				curTouchState.getPoint(0, touchPoint);
			}

			if(showItemControls)
			{
				// Handles get the event first, in the order rotate, move, delete, and the first
				// one to claim it blocks the rest and the items.
				if(!inEventFlag && addRotateHelper)
				{
					inEventFlag = scaleObject.onTouchEvent(curTouchState);
				}

				if(!inEventFlag && addMoveHelper)
				{
					inEventFlag = moveObject.onTouchEvent(curTouchState);
				}

				if(!inEventFlag && canCloseItem)
				{
					inEventFlag = deleteObject.onTouchEvent(curTouchState);
				}

				if(inEventFlag)
				{
					moveObject.readjust();
					scaleObject.readjust();
					deleteObject.readjust();
				}
			}
			
				// Items are tried from the topmost (last drawn) down, and the loop stops at the
				// first claim. A down event that hits a visible item focuses it and claims the
				// event even if its gesture did not; this matters because unfocused items drop
				// every event except a down.
				for(int i = items.size() - 1; i >= 0 && !inEventFlag; i--)
				{
					if(!items.get(i).visible) continue;
					inEventFlag = items.get(i).onTouchEvent(curTouchState);
					if(curTouchState.getLastAction() == MotionEvent.ACTION_DOWN && items.get(i).hitTest(touchPoint))
					{
						setEditable(i);
						
						inEventFlag = true; 
					}
				}

			if(inEventFlag)
			{
				moveObject.readjust();
				scaleObject.readjust();
				deleteObject.readjust();
			}

			// The listener fires here for every processed event, including presses that changed
			// nothing.
			changed();
			invalidateSelf();

			
			// After a cancel the handles return to their resting places and the event is reported
			// unclaimed.
			if(curTouchState.getCanceled())
			{
				moveObject.readjust();
				scaleObject.readjust();
				deleteObject.readjust();
				inEventFlag = false;
			}
		}

		return inEventFlag;
	}

	/**
	 * One TouchEvent shared by all handles and items, so each sees the same mapped pointers for an
	 * event.
	 */
	TouchEvent curTouchState = new TouchEvent();
	Vector2D touchPoint = new Vector2D();
	
	/**
	 * A bitmap with a content-space matrix and a cached inverse; it receives its own
	 * move/scale/rotate gesture callbacks and rebuilds its matrix from them.
	 */
	public static class Item implements TouchMSRGesture.OnUpdatedListener, TouchMSRGesture.OnStartedListener
	{
		/**
		 * Opaque tag owned by the caller and matched by identity in getItemWithUserData.
		 */
		Object userData;

		/**
		 * matrix maps bitmap pixels into content space, inverse maps content points back for hit
		 * testing, and initialMatrix is the snapshot taken when a gesture starts.
		 */
		Matrix matrix = new Matrix();
		Matrix inverse = new Matrix();
		Matrix initialMatrix = new Matrix();
		Bitmap bitmap = null;
		/**
		 * Size remembered by loseBitmap; any positive value overrides the bitmap's size in
		 * getWidth and getHeight.
		 */
		int fakeWidth = -1;
		int fakeHeight = -1;
		boolean selected = false;
		boolean focused = false;
		TouchMSRGesture touchMove = new TouchMSRGesture();
		TouchEvent touchEvent = new TouchEvent();
		boolean touchable = true;
		boolean alwaysHit = false;
		ItemDisplay itemDisplay = null;
		boolean visible = true;
		boolean testAlpha = true;
		Vector2D hitTestPoint = new Vector2D();
		Vector2D touchPoint = new Vector2D();
		/**
		 * acceptTouches is decided by the hit test on down; acceptClick is cleared by a second
		 * pointer or by movement beyond CLICK_THRES.
		 */
		boolean acceptTouches  = true;
		boolean acceptClick = true;

		public Item(ItemDisplay itemDisplay, Bitmap bmp, RectF orig)
		{
			this.itemDisplay = itemDisplay;
			bitmap = bmp;
			if(orig != null)
			{
				// Uniform scale taken from the width only, so the height of orig is ignored and
				// the bitmap keeps its aspect. Example: a 200x100 bitmap with orig
				// (400,450,600,550) gets scale 1 and offset (400,450); a null orig leaves
				// identity, as the handles use.
				float scale = orig.width()/bmp.getWidth();
				matrix.preTranslate(orig.left, orig.top);
				matrix.preScale(scale, scale);
				
				onMatrixChanged();
			}
			touchMove.setOnUpdatedListener(this);
			touchMove.setOnStartedListener(this);
		}

		/**
		 * The item stops drawing but keeps its geometry and stays hit-testable as a full
		 * rectangle, since the alpha test is turned off with no pixels left.
		 */
		public void loseBitmap()
		{
			if(bitmap != null)
			{
				fakeWidth = bitmap.getWidth();
				fakeHeight = bitmap.getHeight();
				bitmap = null;
				testAlpha = false;
			}
		}
		
		public void setUserData(Object object)
		{
			this.userData = object;
		}

		public Object getUserData()
		{
			return this.userData;
		}

		public void setVisible(boolean value)
		{
			visible = value;
		}

		/**
		 * One static scratch array reused by every mapPoint call to avoid an allocation per point.
		 */
		static float[] pointMap = new float[2];

		public static void mapPoint(Matrix mat, Vector2D pt)
		{
			pointMap[0] = pt.x;
			pointMap[1] = pt.y;

			mat.mapPoints(pointMap);

			pt.x = pointMap[0];
			pt.y = pointMap[1];
		}

		public void setBitmap(Bitmap bmp)
		{
			// After loseBitmap the remembered size still takes precedence over the new bitmap's
			// size, and the alpha test stays off.
			bitmap = bmp;
			itemDisplay.forceReadjust(this);
			itemDisplay.invalidateSelf();
		}

		public void getCenter(Vector2D out)
		{
			out.zero();
			out.x = getWidth()*0.5f;
			out.y = getHeight()*0.5f;
			mapPoint(matrix, out);
		}

		public synchronized void setMatrix(Matrix mat)
		{
			matrix.set(mat);
			onMatrixChanged();
		}

		/**
		 * Places the item so that its bitmap width spans `scale` content units, centred on
		 * translate; both axes divide by the width, so the aspect is kept. Example: 200x100
		 * bitmap, scale 50 and centre (300,300) give a 50x25 box centred there.
		 */
		public synchronized void setMatrix(float scale, Vector2D translate)
		{
			matrix.reset();
			matrix.preTranslate(translate.x, translate.y);
			matrix.preScale(scale, scale);
			
			matrix.preScale(1f/this.getWidth(), 1f/this.getWidth());
			matrix.preTranslate(-this.getWidth()/2f, -this.getHeight()/2f);
			
			onMatrixChanged();
		}
		
		/**
		 * Like the overload above but anchored at the top-left corner (x, y) instead of the
		 * centre.
		 */
		public synchronized void setMatrix(float x, float y, float scale)
		{
			matrix.reset();
			matrix.preTranslate(x, y);
			matrix.preScale(scale, scale);
			matrix.preScale(1f/this.getWidth(), 1f/this.getWidth());
			onMatrixChanged();
		}

		public synchronized void getMatrix(Matrix dest)
		{
			dest.set(matrix);
		}

		/**
		 * Must follow every direct edit of matrix, since hitTest reads the cached inverse and the
		 * handles are repositioned from here.
		 */
		public void onMatrixChanged()
		{
			matrix.invert(inverse);
			itemDisplay.forceReadjust(this);
		}

		public void setTouchable(boolean value)
		{
			this.touchable = value;
		}

		public void setAlwaysHit(boolean value)
		{
			this.alwaysHit = value;
		}

		/**
		 * mapRect gives the axis-aligned box around the transformed rectangle, so rotated items
		 * report a larger box.
		 */
		public synchronized void getBounds(RectF out)
		{
			out.left = 0;
			out.right = getWidth();
			out.top = 0;
			out.bottom = getHeight();

			matrix.mapRect(out);
		}

		/**
		 * pt is in content space and is mapped into bitmap pixels. Points outside the bitmap
		 * rectangle miss; inside it, a pixel must have alpha above 63 of 255 to count (alpha 64
		 * hits, 63 misses), unless there is no bitmap or the alpha test is off. Untouchable items
		 * never hit.
		 */
		public boolean hitTest(Vector2D pt)
		{
			if(touchable)
			{
				if(alwaysHit) return true;

				this.hitTestPoint.set(pt);
				
				TouchEvent.mapPoint(inverse, hitTestPoint);
				if(hitTestPoint.x < 0 || hitTestPoint.y < 0 || hitTestPoint.x >= getWidth() || hitTestPoint.y >= getHeight())
				{
					return false;
				}

				if(this.bitmap != null && this.testAlpha)
				{
					int alpha = (bitmap.getPixel((int)(hitTestPoint.x), (int)(hitTestPoint.y)) >> 24) & 0xff;
					if(alpha > 63)
					{
						return true;
					}
				}
				else return true;
			}

			return false;
		}

		public void setAlphaTest(boolean value)
		{
			this.testAlpha = value;
		}

		public boolean onTouchEvent(TouchEvent e)
		{
			// An unfocused item reacts only to a down event; any other event resets its gestures
			// so a stale gesture cannot resume later.
			if(!focused)
			{
				if(e.getLastAction() != MotionEvent.ACTION_DOWN)
				{
					touchMove.cancel();
					touchEvent.cancel();
					return false;
				}
			}
			e.getPoint(0, touchPoint);
			
			if(e.getLastAction() == MotionEvent.ACTION_DOWN)
			{
				if(!hitTest(touchPoint))
				{
					acceptTouches = false;
					return false;
				}
				acceptTouches = true;
				acceptClick = true;
			}
			
			// A second pointer makes the gesture a pinch or rotation, so lifting afterwards is not
			// a click.
			if(e.getPointerCount() >= 2) acceptClick = false;
			
			if(acceptTouches)
			{
				// A click is reported on release only if the down hit this item, no second pointer
				// appeared and the drag stayed within CLICK_THRES; the gesture result decides
				// whether the event is claimed.
				if(e.getLastAction() == MotionEvent.ACTION_UP && acceptClick)
				{
					itemDisplay.itemClicked(this);
				}
				touchEvent.onTouchEvent(e);
				return touchMove.onTouchEvent(touchEvent);
			}
			else
			{
				touchEvent.cancel();
				touchMove.cancel();
				return false;
			}
		}

		/**
		 * Maps all four bitmap corners and keeps their extremes, giving the same box as getBounds;
		 * it allocates a rectangle only when none is passed.
		 */
		public RectF getBoundingRect(RectF outRect)
		{
			if(outRect == null) outRect = new RectF();
			hitTestPoint.set(0,0);
			TouchEvent.mapPoint(matrix, hitTestPoint);
			outRect.left = hitTestPoint.x;
			outRect.top = hitTestPoint.y;
			outRect.bottom = hitTestPoint.y;
			outRect.right = hitTestPoint.x;
			
			hitTestPoint.set(getWidth(), getHeight());
			TouchEvent.mapPoint(matrix, hitTestPoint);
			if(hitTestPoint.x < outRect.left) outRect.left = hitTestPoint.x;
			if(hitTestPoint.x > outRect.right) outRect.right = hitTestPoint.x;
			
			if(hitTestPoint.y < outRect.top) outRect.top = hitTestPoint.y;
			if(hitTestPoint.y > outRect.bottom) outRect.bottom = hitTestPoint.y;
			
			hitTestPoint.set(getWidth(), 0);
			TouchEvent.mapPoint(matrix, hitTestPoint);
			if(hitTestPoint.x < outRect.left) outRect.left = hitTestPoint.x;
			if(hitTestPoint.x > outRect.right) outRect.right = hitTestPoint.x;
			
			if(hitTestPoint.y < outRect.top) outRect.top = hitTestPoint.y;
			if(hitTestPoint.y > outRect.bottom) outRect.bottom = hitTestPoint.y;
			
			hitTestPoint.set(0, getHeight());
			TouchEvent.mapPoint(matrix, hitTestPoint);
			if(hitTestPoint.x < outRect.left) outRect.left = hitTestPoint.x;
			if(hitTestPoint.x > outRect.right) outRect.right = hitTestPoint.x;
			
			if(hitTestPoint.y < outRect.top) outRect.top = hitTestPoint.y;
			if(hitTestPoint.y > outRect.bottom) outRect.bottom = hitTestPoint.y;
			
			return outRect;
		}
		
		/**
		 * A remembered fake size wins, then the bitmap size, and 0 when neither exists.
		 */
		public float getWidth()
		{
			return fakeWidth > 0 ? fakeWidth : bitmap == null ? 0 : bitmap.getWidth();
		}

		public float getHeight()
		{
			return fakeHeight  > 0 ? fakeHeight : bitmap == null ? 0 : bitmap.getHeight();
		}

		// called on panning of item
		@Override
		public synchronized void onStarted(TouchMSRGesture touchMSRGesture) 
		{
			// The snapshot lets onUpdated apply the gesture's total change since it started,
			// instead of adding one event's delta on top of another.
			initialMatrix.set(matrix);
			Log.d(TAG, "started touchmovegesture");
		}

		@Override
		public synchronized void onUpdated(TouchMSRGesture touchMSRGesture, Vector2D translate, double scaleX, double theta,
				Vector2D center) 
		{
			// translate, scaleX and theta are totals since onStarted, so the matrix is rebuilt
			// from the snapshot each time; theta is in radians and is converted to degrees (pi/2
			// gives 90). Rotation and scale pivot on the gesture centre before the translation.
			if(translate.length() > itemDisplay.CLICK_THRES)
			{
				acceptClick = false;
			}
			matrix.set(initialMatrix);
			
			matrix.postRotate((float) (180*theta/Math.PI), center.x, center.y);
			matrix.postScale((float)scaleX, (float)scaleX, center.x, center.y);
			matrix.postTranslate(translate.x, translate.y); 

			onMatrixChanged();
		}
	}

	@Override
	public int getOpacity()
	{
		// Items may be partly transparent and need not cover the bounds, so the drawable never
		// claims to be opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int param) 
	{
		globalAlpha = param;
	}

	/**
	 * Colour filters are ignored; items always draw with the shared paint.
	 */
	@Override
	public void setColorFilter(ColorFilter colorfilter) {
	}

	@Override
	public int getIntrinsicHeight()
	{
		return contentHeight;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return contentWidth;
	}

	public int getMinHeight()
	{
		return contentHeight;
	}

	public int getMinWidth()
	{
		return contentWidth;
	}

	public void setAllowMovement(boolean allow)
	{

		if(this.allowmovement != allow)
		{
			this.allowmovement = allow;
			invalidateSelf();
		}
	}

	public boolean getAllowMovement() 
	{
		return this.allowmovement;
	}

	/**
	 * inv scales touch points into content space. Its x scale sizes the handles so they keep the
	 * same on-screen size at any zoom: a 2x zoom gives 0.5, so handles become half as large in
	 * content units. Each item then refreshes its inverse and its handles.
	 */
	public synchronized void setMatrix(Matrix mat)
	{
		matrix.set(mat);
		mat.invert(inv);
		curTouchState.setMatrix(inv);
		
		float scaleFactor = MatrixUtils.getScaleX(inv);
		// 0.4 times DeviceInfo.ppc(), which is in view units, converted to content units by the
		// same scale.
		CLICK_THRES = 0.4 * DeviceInfo.ppc() * scaleFactor;
		
		moveObject.setScaleSize(scaleFactor);
		scaleObject.setScaleSize(scaleFactor);
		deleteObject.setScaleSize(scaleFactor);
		Iterator<Item> iter = this.items.iterator();
		while(iter.hasNext())
		{
			iter.next().onMatrixChanged();
		}
	}

	public void setSuperDimensions(int width, int height)
	{
		// Stores the size without redrawing; it only affects items added afterwards.
		superWidth = width;
		superHeight = height;
	}

	public void clear()
	{
		while(this.items.size() > 0) removeItem(items.size()-1);
		this.moveObject.setTarget(null);
		this.scaleObject.setTarget(null);
		this.deleteObject.setTarget(null);
		invalidateSelf();
	}

	/**
	 * Each item keeps its centre and rotation, and its scale is replaced by targetScale content
	 * units per bitmap pixel. The centre of the bounding box equals the transformed bitmap centre.
	 * A redraw is requested only through forceReadjust, when a handle targets an item.
	 */
	public synchronized void scaleAllItemsTo(float targetScale)
	{
		RectF bounds = new RectF();
		Iterator<Item> iter = items.iterator();
		while(iter.hasNext())
		{
			Item item = iter.next();

			item.getBounds(bounds);
			float cx = bounds.left + bounds.width()/2f;
			float cy = bounds.top + bounds.height()/2f;
			// preRotate below takes degrees, so this angle is used in that unit.
			float angle = MatrixUtils.getAngle(item.matrix, true);
			item.matrix.reset();
			item.matrix.preTranslate(cx, cy);
			item.matrix.preScale(targetScale, targetScale);
			item.matrix.preRotate(angle);
			item.matrix.preTranslate(-item.getWidth()/2f, -item.getHeight()/2f);
			item.onMatrixChanged();
		}
	}

	/**
	 * Keeps the item's rotation and x scale and moves its bitmap centre to newCenter in content
	 * space; a bad index throws.
	 */
	public synchronized void moveItemTo(int index, Vector2D newCenter)
	{
		Item item = items.get(index);
		float angle = MatrixUtils.getAngle(item.matrix, true);
		float scale = MatrixUtils.getScaleX(item.matrix);
		item.matrix.reset();
		item.matrix.preTranslate(newCenter.x, newCenter.y);
		item.matrix.preScale(scale, scale);
		item.matrix.preRotate(angle);
		item.matrix.preTranslate(-item.getWidth()/2f, -item.getHeight()/2f);
		item.onMatrixChanged();
	}

	public synchronized Vector2D getItemCenter(int index)
	{
		// A too-large index gives null, but a negative one throws from get.
		if(index >= items.size()) return null;
		Item item = items.get(index);
		Vector2D out = new Vector2D();
		item.getCenter(out);
		return out;
	}

	/**
	 * Same identity search as itemIndex, but without taking the display lock.
	 */
	public int getItemIndex(Item item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	public void sendToBack(Item item)
	{
		int index = getItemIndex(item);
		if(index >= 0)
		{
			sendToBack(index);
		}
		else throw new RuntimeException("no such item");
	}

	public synchronized void sendToBack(int index)
	{
		// Index 0 is drawn first and hit-tested last; every item before the old index moves up by
		// one. No redraw or listener call follows.
		Item temp = items.get(index);
		items.remove(index);
		items.add(0, temp);
	}

	public synchronized int getTargetItemIndex()
	{
		int itemCount = items.size();
		for(int i = 0; i < itemCount; i++)
		{
			// Returns the first focused item; -1 when nothing is focused.
			if(items.get(i).focused)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Handle whose matrix holds only position and rotation; scaleSize is applied through
	 * getWidth/getHeight and getDrawMatrix. The hit rectangle 0..getWidth() in matrix space
	 * therefore matches the drawn area, and the alpha test is turned off because those coordinates
	 * are not bitmap pixels.
	 */
	static class HandleItem extends Item
	{
		float scaleSize = 1f;
		Matrix drawMatrix = new Matrix();

		public HandleItem(ItemDisplay id, Bitmap bmp, RectF orig)
		{
			super(id, bmp, orig);
			setAlphaTest(false);
		}

		public float getWidth()
		{
			return super.getWidth()*scaleSize;
		}

		public float getHeight()
		{
			return super.getHeight()*scaleSize;
		}

		public void setScaleSize(float f)
		{
			this.scaleSize = f;
		}

		public Matrix getDrawMatrix()
		{
			// Returns the same Matrix on every call, overwritten each time.
			drawMatrix.set(matrix);
			drawMatrix.preScale(this.scaleSize, this.scaleSize);
			return drawMatrix;
		}
	}
	
	static class ScaleItem extends HandleItem
	{
		public Item targetItem;
		boolean bPressed = false;
		RectF itemRect = new RectF();
		RectF targetRect = new RectF();
		Vector2D position = new Vector2D();
		Vector2D secondPoint = new Vector2D();
		TouchEvent initialTouchState = new TouchEvent();
		TouchEvent curTouchState = new TouchEvent();
		int pointerId = -1;
		Vector2D displacement = new Vector2D();
		Matrix initialMatrix = new Matrix();

		public ScaleItem(ItemDisplay id, Bitmap bmp) 
		{
			super(id, bmp, null);
		}
		
		/**
		 * Doubles the distance from the mapped centre to the mapped right-edge midpoint, giving
		 * the width along the item's own x axis whatever its rotation. Example: width 100 under
		 * scale 2 and a 90° turn gives 200.
		 */
		public float getWidth(Matrix mat, float currentWidth, float currentHeight)
		{
			width_vector.x = currentWidth;
			width_vector.y = currentHeight*0.5f;

			width_center.x = currentWidth*0.5f;
			width_center.y = currentHeight*0.5f;

			Item.mapPoint(mat, width_center);
			Item.mapPoint(mat, width_vector);
			width_vector.sub(width_center);
			return width_vector.length()*2f;			
		}
		
		public float getHeight(Matrix mat, float currentWidth, float currentHeight)
		{
			width_vector.x = currentWidth*0.5f;
			width_vector.y = currentHeight;

			width_center.x = currentWidth*0.5f;
			width_center.y = currentHeight*0.5f;

			Item.mapPoint(mat, width_center);
			Item.mapPoint(mat, width_vector);
			width_vector.sub(width_center);
			return width_vector.length()*2f;
		}
		
		public void setTarget(Item item)
		{
			this.targetItem = item;
			if(this.targetItem != null)
			{
				this.readjust();
			}
		}
		
		/**
		 * Half the target's bitmap width plus half this handle's width, both in unscaled units.
		 */
		public float getDefaultDistanceAway()
		{
			return this.targetItem.getWidth()*0.5f + this.getWidth()*0.5f;
		}
		
		public static double getAngle(Vector2D vect)
		{
			return getAngle(vect.x, vect.y);
		}
		
		/**
		 * Angle from the positive x axis in radians, with the sign taken from y: (0,5) gives pi/2,
		 * (-1,0) gives pi, (1,-1) gives -pi/4; a zero vector gives NaN.
		 */
		public static double getAngle(double x, double y)
		{
			double ret = Math.acos(x/Math.sqrt(x*x+y*y));
			if(y < 0) ret = -ret;
			return ret;
		}

		public void readjust() 
		{
			double angle;
			float itemWidth, itemHeight = 0;
			
			if(bitmap != null)
			{
				this.getBounds(itemRect);
				this.matrix.reset();
				
				if(this.targetItem != null)
				{
					itemWidth = this.getWidth();
					itemHeight = this.getHeight();
					
					// Maps the target's right-edge midpoint and a point further along its x axis;
					// their difference gives the direction of that axis.
					this.position.set(this.targetItem.getWidth(), this.targetItem.getHeight()*0.5f);
					this.secondPoint.set(this.targetItem.getWidth()*2, this.targetItem.getHeight()*0.5f);
					
					Item.mapPoint(this.targetItem.matrix, this.position);
					Item.mapPoint(this.targetItem.matrix, this.secondPoint);
					this.secondPoint.sub(this.position);
					angle = getAngle(this.secondPoint);
					// The handle centre sits half its width beyond the target's right edge, and
					// the handle is rotated to match the target.
					this.matrix.preTranslate(this.position.x+(float)Math.cos(angle)*itemWidth/2f, 
						this.position.y+(float)Math.sin(angle)*itemWidth/2f);
					this.matrix.preRotate((float) (180*angle/Math.PI));
					this.matrix.preTranslate(-(itemWidth/2f), -(itemHeight/2f));
					
					this.onMatrixChanged();					
				}
			}			
		}
		
		public boolean onTouchEvent(TouchEvent event)
		{
			boolean ret = false;
			if(this.targetItem != null && this.targetItem.focused)
			{
				getBounds(itemRect);
				// Marking itself focused keeps Item.onTouchEvent from dropping events that are not
				// downs.
				this.focused = true;
				ret = super.onTouchEvent(event);
				
				if(event.getCanceled()) this.readjust();
				
				if(ret)
				{
					// A claimed drag has already moved this handle through its gesture; the target
					// is rebuilt from that position, and its onMatrixChanged snaps the handle back
					// onto the new edge.
					scaleTarget();
					
					ret = true;
				}
			}
			return ret;
		}
			
		Vector2D width_vector = new Vector2D();
		Vector2D width_center = new Vector2D();
		Vector2D targetCenter = new Vector2D();
		Vector2D itemCenter = new Vector2D();

		// scales and rotates the target around its center so the handle stays at its edge
		void scaleTarget()
		{
			// Uses the target's bitmap centre as a fixed pivot and the dragged handle's centre as
			// the new edge direction.
			double currentAngle, scale;
			
			if(this.targetItem != null && bitmap != null)
			{
									
				this.targetItem.getBounds(targetRect);
				
				this.targetCenter.x = this.targetItem.getWidth()*0.5f;
				this.targetCenter.y = this.targetItem.getHeight()*0.5f;
				
				Item.mapPoint(this.targetItem.matrix, targetCenter);
				float cx = targetCenter.x;
				float cy = targetCenter.y;
				
				this.getBounds(itemRect);
				
				this.itemCenter.x = this.getWidth()*0.5f;
				this.itemCenter.y = this.getHeight()*0.5f;
				Item.mapPoint(this.matrix, itemCenter);
				
				float mX = this.itemCenter.x - cx;
				float mY = this.itemCenter.y - cy;
				
				float defaultDistanceAway = this.getDefaultDistanceAway() - this.getWidth()*0.5f;
				float actualDistanceAway = (float) Math.sqrt(mX*mX+mY*mY) -this.getWidth(this.matrix, this.getWidth(), this.getHeight())*0.5f;
				
				// Distance to the handle's inner edge over half the target's bitmap width.
				// Example: target 200 px, handle 40 wide, handle centre 170 from the pivot:
				// (170-20)/100 = 1.5, so the target's half width becomes 150 and its edge meets
				// the handle.
				scale = actualDistanceAway/defaultDistanceAway;

				targetItem.matrix.reset();
				
				// The target's x axis is turned to point at the handle, so the handle stays on the
				// right-edge midpoint.
				currentAngle = getAngle(mX, mY)*180/Math.PI;

				targetItem.matrix.preTranslate(cx, cy);
				targetItem.matrix.preScale((float)scale, (float)scale); 
				targetItem.matrix.preRotate((float) currentAngle);

				this.targetItem.matrix.preTranslate(-targetItem.getWidth()*0.5f, -targetItem.getHeight()*0.5f);
	 			targetItem.onMatrixChanged();
			}			
		}
	}
	
	/**
	 * Rests with its top-right corner on the bottom-left corner of the target's bounding box;
	 * dragging it moves the target by the same amount.
	 */
	static class MoveItem extends HandleItem
	{
		public Item targetItem;
		boolean bPressed = false;
		RectF itemRect = new RectF();
		RectF targetRect = new RectF();
		Vector2D position = new Vector2D();

		public MoveItem(ItemDisplay id, Bitmap bmp)
		{
			super(id, bmp, null);
		}
		
		public float getDefaultDistanceAwayX(RectF targetRect)
		{
			return targetRect.width()*0.5f + this.getWidth()*0.5f;
		}
		
		public float getDefaultDistanceAwayY(RectF targetRect)
		{
			return targetRect.height()*0.5f + this.getHeight()*0.5f;
		}

		public void readjust()
		{
			this.getBounds(itemRect);
			
			if(this.targetItem != null)
			{
				this.targetItem.getBounds(targetRect);
				this.matrix.reset();
				// Top-left at (left - handle width, bottom), placing the handle just outside the
				// target's box, below it and to its left.
				this.position.set(targetRect.left - this.getWidth(), targetRect.bottom);
				this.matrix.preTranslate(this.position.x, this.position.y);
				onMatrixChanged();
			}
		}
		
		public void setTarget(Item item)
		{
			this.targetItem = item;
			if(this.targetItem != null)
			{
				this.readjust();
			}
		}
		
		public boolean onTouchEvent(TouchEvent event)
		{
			boolean ret = false;
			if(this.targetItem != null && this.targetItem.focused)
			{				
				if(this.bitmap != null)
				{
					getBounds(itemRect);
					this.focused = true;
					ret = super.onTouchEvent(event);
					if(event.getCanceled()) this.readjust();
					
					if(ret)
					{
						moveTarget();
					
						ret = true;
					}
				}
			}
			return ret;
		}
		
		Vector2D targetCenter = new Vector2D();
		Vector2D itemCenter = new Vector2D();

		void moveTarget()
		{
			this.targetItem.getBounds(targetRect);
			
			this.targetCenter.x = this.targetRect.left + this.targetRect.width()*0.5f;
			this.targetCenter.y = this.targetRect.top + this.targetRect.height()*0.5f;
			
			this.itemCenter.x = this.getWidth()*0.5f;
			this.itemCenter.y = this.getHeight()*0.5f;
			Item.mapPoint(this.matrix, this.itemCenter);
			
			// Both offsets are 0 when the handle is at rest, so they equal the handle's
			// displacement from rest. Example: dragged 30 right and 10 down gives (30, 10). The
			// target's onMatrixChanged then puts the new rest where the handle now is.
			float damn_offset_x = this.getDefaultDistanceAwayX(targetRect) - (targetCenter.x - itemCenter.x);
			float damn_offset_y = itemCenter.y - targetCenter.y - this.getDefaultDistanceAwayY(targetRect);
			this.targetItem.matrix.postTranslate(damn_offset_x, damn_offset_y);
			
 			this.targetItem.onMatrixChanged();
			
		}
	}

	/**
	 * Non-static so it can remove its target through the enclosing display; it tracks a press
	 * instead of running a gesture.
	 */
	class DeleteItem extends HandleItem
	{
		public Item targetItem;
		boolean bPressed = false;
		RectF itemRect = new RectF();
		RectF targetRect = new RectF();
		Vector2D position = new Vector2D();
		int pointerId = -1;
		Vector2D touchPoint = new Vector2D();

		public DeleteItem(ItemDisplay id, Bitmap bmp)
		{
			super(id, bmp, null); 
		}
		
		public void setTarget(Item item)
		{
			this.targetItem = item;
			if(this.targetItem != null)
			{
				this.readjust();
			}
		}
		
		public float getDefaultDistanceAway()
		{
			return this.targetItem.getWidth()*0.5f + this.getWidth()*0.5f;
		}
		
		public void readjust()
		{
			this.getBounds(itemRect);
			if(this.targetItem != null)
			{
				this.targetItem.getBounds(targetRect);
				this.matrix.reset();
				// Bottom edge on the top of the target's box, centred horizontally on its right
				// edge.
				this.position.set(targetRect.right - this.getWidth()*0.5f, targetRect.top - this.getHeight());
				this.matrix.preTranslate(this.position.x, this.position.y);
				onMatrixChanged();
			}
		}
		
		public boolean onTouchEvent(TouchEvent event)
		{
			boolean ret = false;
			if(this.targetItem != null && this.targetItem.focused)
			{
				
				getBounds(itemRect);

				boolean touching = false;
				
				// A press starts only on a single-pointer down on the handle; a second pointer,
				// leaving the handle or a cancel drops it.
				if(event.getPointerCount() == 1)
				{
					event.getPoint(0, touchPoint);
					touching = hitTest(touchPoint);
				}
				else
				{
					bPressed = false;
				}
				
				if(!touching)
				{
					bPressed = false;
				}
				
				if(touching && event.getLastAction() == MotionEvent.ACTION_DOWN)
				{
					bPressed = true;					
				}
				
				if(event.getCanceled()) bPressed = false;
				
				if(bPressed)
				{
				
					// Release while still pressed removes the target; removeItem clears every
					// handle's reference to it and notifies the removal listener.
					if(event.getLastAction() == MotionEvent.ACTION_UP)
					{
						ItemDisplay.this.removeItem(this.targetItem);
					}
					
					// A held press claims every event, so items under the handle do not start a
					// gesture.
					ret = true;
				}				
			}
			return ret;
		}

		
	}
}
