/*
 * Arranges a set of drawables in a grid of equal cells, each cell as large as the widest and
 * tallest icon, and lets a tap pick one of them. setIcons resets the cached icon size and requests
 * layout. onMeasure then derives the height from how many rows the width allows, and onSizeChanged
 * fixes iconsPerRow, which updateBounds, onDraw and getIndexFromPoint all read. A press highlights
 * the icon under it through drawable state. A release close to the press point reports that index
 * to the delegate, as onDelete while in deleting mode and onSelect otherwise.
 */
package com.ralreria.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralreria.math.Vector2D;
import com.ralreria.utils.DeviceInfo;

public class IconSelectorView extends View
{
    int iconHorizontalSpacing = 5;
    int iconVerticalSpacing = 5;
    /**
     * 0 until a width is known, and updateBounds and onDraw do nothing while it is not positive.
     */
    int iconsPerRow = 0;
    Drawable[] icons;

    public interface Delegate
    {
        void onDelete(IconSelectorView view, int index);
        void onSelect(IconSelectorView view, int index);
    }

    boolean deleting = false;
    Bitmap closeBitmap;
    Delegate delegate;
    IconCallback iconCallback;
    /**
     * -1 marks the largest intrinsic size as not yet computed; setIcons sets both back to -1.
     */
    int mIconWidth = -1;
    int mIconHeight = -1;
    /**
     * Starts at 0 as an int field, so the first setSelectedIndex call puts icon 0 into the enabled
     * state; -1 means nothing is pressed.
     */
    int selected_index;
    Rect bounds = new Rect();
    Rect regionRect = new Rect();
    Rect clipBounds = new Rect();

    Vector2D startPoint = new Vector2D();
    Vector2D curPoint = new Vector2D();
    Vector2D diffPoints = new Vector2D();
    /**
     * Negative until the first touch computes it.
     */
    double thresHold = -1.0;

    public IconSelectorView(Context context)
    {
        super(context);
        init();
    }

    public IconSelectorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IconSelectorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void init()
    {
        icons = null;
    }

    public void setDelegate(Delegate del)
    {
        delegate = del;
    }

    public void setIcons(Drawable[] iconArray)
    {
        // Detaches the old icons so their invalidations and animations no longer reach this view.
        if (icons != null)
        {
            for (Drawable i : icons)
            {
                i.setCallback(null);
            }
        }

        // An empty array is treated like null, and the cached icon sizes are reset for the new
        // set, which may need another height.
        icons = (iconArray == null || iconArray.length == 0) ? null : iconArray;
        mIconWidth = mIconHeight = -1;
        requestLayout();
        if (icons == null)
        {
            invalidate();
        }
        else
        {
            if (iconCallback == null)
                iconCallback = new IconCallback();

            for (Drawable i : icons)
            {
                i.setCallback(iconCallback);
            }

            // Before the first layout the width is 0, and onSizeChanged computes iconsPerRow
            // instead.
            if (getWidth() > 0)
                iconsPerRow = getIconsPerRow(getWidth());
            updateBounds();
        }
    }

    /**
     * Redraws so the delete badges appear or disappear at once.
     */
    public void setDeleting(boolean del)
    {
        deleting = del;
        invalidate();
    }

    public boolean isDeleting()
    {
        return deleting;
    }

    /**
     * Returns the largest intrinsic width among the icons and caches it, so icons must be non-null
     * on the first call after setIcons.
     */
    int getIconWidth()
    {
        if (mIconWidth >= 0)
        {
            return mIconWidth;
        }

        for (Drawable i : icons)
        {
            if (mIconWidth < i.getIntrinsicWidth())
            {
                mIconWidth = i.getIntrinsicWidth();
            }
        }

        return mIconWidth;
    }

    int getIconHeight()
    {
        if (mIconHeight >= 0)
        {
            return mIconHeight;
        }

        for (Drawable i : icons)
        {
            if (mIconHeight < i.getIntrinsicHeight())
            {
                mIconHeight = i.getIntrinsicHeight();
            }
        }

        return mIconHeight;
    }

    int getIconsPerRow(int width)
    {
        // Counts whole cells of icon plus spacing that fit: width 100 with 20-pixel icons and
        // spacing 5 gives 100 / 25 = 4, and since 20*4 + 5*3 = 95 is not below 100 - 25 = 75 it
        // stays 4.
        int tmp = width / (getIconWidth() + iconHorizontalSpacing);
        if (getIconWidth() * tmp + iconHorizontalSpacing * (tmp - 1) < width - (getIconWidth() + iconHorizontalSpacing))
        {
            tmp += 1;
        }
        return tmp;
    }

    int getRowsForWidth(int width)
    {
        int iconsPerRow = getIconsPerRow(width);

        // Rounds up, so 10 icons at 4 per row need 2 full rows plus 1 partial row, 3 in all.
        int rows = (icons.length / iconsPerRow);
        if (icons.length % iconsPerRow > 0)
            rows += 1;

        return rows;
    }

    int getNeededHeight(int width)
    {
        int rows = getRowsForWidth(width);
        // Spacing falls only between rows: 3 rows of 20-pixel icons with spacing 5 need 60 + 10 =
        // 70 pixels.
        return getIconHeight() * rows + (rows - 1) * iconVerticalSpacing;
    }

    int getIndexFromPoint(float xp, float yp)
    {
        // Each cell spans an icon and the spacing after it, as laid out by getRectIndex.
        int x = (int)(xp / (getIconWidth() + iconHorizontalSpacing));
        // With 25-pixel cells, the point (52, 30) lands in column 2 of row 1, and with 4 per row
        // that is index 6; the cast truncates toward zero, so small negative coordinates also map
        // to column or row 0.
        int y = (int)(yp / (getIconHeight() + iconVerticalSpacing));

        int index = -1;
        if (x < iconsPerRow)
        {
            // Uses iconsPerRow from the last size change or setIcons; -1 means no icon there.
            index = y * iconsPerRow + x;
            if (index >= icons.length)
            {
                index = -1;
            }
        }

        return index;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mWidth = -1;
        int mMode = MeasureSpec.getMode(widthMeasureSpec);
        int mSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (mMode)
        {
        case MeasureSpec.UNSPECIFIED:
            // With no width limit the view asks for four cells; heightMeasureSpec is not
            // consulted.
            mWidth = icons == null ? 0 : (getIconWidth() + iconHorizontalSpacing) * 4;
            break;
        case MeasureSpec.AT_MOST:
            mWidth = mSize;
            break;
        case MeasureSpec.EXACTLY:
            mWidth = mSize;
            break;
        }
        // With no icons there are no rows to make room for.
        int mHeight = icons == null ? 0 : getNeededHeight(mWidth);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (icons == null)
        {
            iconsPerRow = 0;
        }
        else
        {
            // iconsPerRow is set here and by setIcons once the view has a width, and updateBounds
            // skips layout until it is positive.
            iconsPerRow = getIconsPerRow(w);
            updateBounds();
        }
    }

    // Places each icon into its grid cell.
    public void updateBounds()
    {
        if (icons == null || iconsPerRow <= 0)
            return;

        for (int i = 0; i < icons.length; i++)
        {
            if (icons[i] == null)
                continue;

            // Index 6 with 4 per row goes to column 2 of row 1.
            getRectIndex(bounds, i % iconsPerRow, i / iconsPerRow);
            icons[i].setBounds(bounds);
        }

        invalidate();
    }
    
    void getRectIndex(Rect bounds, int x, int y) {
        // Column 2 with 20-pixel icons and spacing 5 starts at 40 + 10 = 50 and ends at 70.
        bounds.left = x * getIconWidth() + iconHorizontalSpacing * x;
        bounds.top = y * getIconHeight() + iconVerticalSpacing * y;

        bounds.right = bounds.left + getIconWidth();
        bounds.bottom = bounds.top + getIconHeight();
    }

    void setSelectedIndex(int selected)
    {
        // Puts the previously pressed icon back into the plain enabled state before the new one is
        // marked.
        if (selected_index >= 0)
            icons[selected_index].setState(ENABLED_STATE_SET);

        selected_index = selected;

        if (selected_index >= 0)
            icons[selected_index].setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
    }

    public void drawDelete(Canvas canvas, Rect bounds)
    {
        // Decoded on first use and kept for later draws.
        if (closeBitmap == null)
        {
            closeBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_delete);
        }

        // Pins the badge to the top-right corner of the cell.
        canvas.drawBitmap(closeBitmap, bounds.right - closeBitmap.getWidth(), bounds.top, null);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (iconsPerRow <= 0 || icons == null)
            return;

        final int N = icons.length;

        canvas.getClipBounds(clipBounds);

        int cols = iconsPerRow;
        // May count one row more than needed, and the loop returns as soon as the index passes the
        // last icon.
        int rows = (icons.length / cols) + 1;

        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                int i = y * cols + x;

                if (i >= N)
                    return;

                Drawable curIcon = icons[i];
                if (curIcon == null)
                    continue;

                // The cell rect is used only to place the delete badge; the icon itself draws at
                // the bounds set by updateBounds.
                getRectIndex(regionRect, x ,y);

                synchronized (curIcon)
                {
                    // Icons outside the area being redrawn are skipped.
                    if (Rect.intersects(clipBounds, curIcon.getBounds()))
                    {
                        curIcon.draw(canvas);
                    }
                }

                if (deleting)
                {
                    drawDelete(canvas, regionRect);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // With no icons there is nothing to select.
        if (icons == null)
            return false;

        curPoint.set(event.getX(), event.getY());
        if (thresHold < 0.0)
        {
            // Worked out once from DeviceInfo.ppc() and squared, then compared with
            // diffPoints.dis2() on release.
            thresHold = DeviceInfo.ppc() * 1.0;
            thresHold = (thresHold * thresHold);
        }

        boolean handled = false;
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            startPoint.set(curPoint);

            int newSelected = getIndexFromPoint(startPoint.x, startPoint.y);

            // getIndexFromPoint already returns -1 past the last icon; these checks bring any
            // other out-of-range result to -1.
            if (newSelected >= icons.length)
                newSelected = -1;

            if (newSelected < 0)
            {
                newSelected = -1;
            }

            setSelectedIndex(newSelected);
            break;
            
        case MotionEvent.ACTION_UP:
            if (selected_index >= 0)
            {
                handled = true;

                diffPoints.diff(curPoint, startPoint);
                // Only a release that moved less than the threshold counts as a tap, and a drag is
                // dropped; delegate must be set by then.
                if (diffPoints.dis2() < thresHold)
                {
                    performClick();

                    if (deleting)
                    {
                        delegate.onDelete(this, selected_index);
                    }
                    else
                    {
                        delegate.onSelect(this, selected_index);
                    }
                }
                // The highlight is cleared whether or not the release counted as a tap.
                setSelectedIndex(-1);
            }

            break;

        case MotionEvent.ACTION_CANCEL:
            setSelectedIndex(-1);
            handled = true;
            break;
        }

        // Returning true on ACTION_DOWN keeps later events of the gesture coming while an icon is
        // pressed, and a press on empty space returns false and gets nothing more.
        return (selected_index >= 0) || handled;
    }

    class IconCallback implements Drawable.Callback
    {
        private static final String TAG = "IconCallback";
        public void invalidateDrawable(Drawable who)
        {
            // Redraws only the area of the drawable that changed.
            invalidate(who.getBounds());
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {
            // The drawable is passed as the token, so unscheduleDrawable removes only that
            // drawable's runnables.
            getHandler().postAtTime(what, who, when);
        }

        public void unscheduleDrawable(Drawable who, Runnable what)
        {
            getHandler().removeCallbacks(what, who);
        }
    }
}
