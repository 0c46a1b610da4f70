package com.ralreria.libs.helper;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.libs.widget.ScrollZoomView;
import com.ralreria.libs.widget.ScrollZoomView.OnMatrixChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * SynchMatrixListener is a helper class to help synchronize view matrix
 * of multiple ScrollZoomView. When matrix of one of the view is changed, the
 * others' matrix will be changed accordingly. This synchronization is best 
 * effort so there is no guarantee that all views are scrolled and zoomed
 * exactly the same.
 */
public class SynchMatrixListener implements OnMatrixChangedListener {
    
    /**
     * Holds a weak reference to the view, so a view that has been collected is dropped from the
     * list on the next pass. offInvMatrix is the inverse of offsetMatrix. origListener is restored
     * by remove.
     */
    static class SynchItem {
        WeakReference<ScrollZoomView> viewRef;
        Matrix offsetMatrix;
        Matrix offInvMatrix;
        OnMatrixChangedListener origListener;
    }
    
    private final static String TAG = SynchMatrixListener.class.getSimpleName();
    
    ArrayList<SynchItem> viewList = new ArrayList<SynchItem>();
    Matrix reusableMatrix = new Matrix();
    boolean changing = false; /* guards against re-entrant calls */
    
    /**
     * @param v The view
     * @return Area of the view in pixels
     */
    public int area(View v) {
        return v.getWidth() * v.getHeight();
    }
    
    @Override
    public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
        ThreadUtils.assertOnUIThread();
        
        // setInnerTransformMatrix on the other views fires their listeners, which call back here.
        // The flag stops that from recursing.
        if (changing) 
            return;
        // A hidden or zero-sized source view does not drive the others. A null who, which comes
        // from setMatrix, passes through.
        if (who != null && (who.getVisibility() != View.VISIBLE || area(who) <= 0))
            return;
        
        changing = true;
        ScrollZoomView view;
        SynchItem item;
        int a;
        int N;
        Matrix off = null;
        
        /* Find the view that invoked this call. It is needed to get its offset matrix
         * and its corresponding inverse matrix */
        for (a = 0, N = viewList.size(); a < N; a++) {
            view = viewList.get(a).viewRef.get();
            if (view == null) {
                // Decrementing both a and N keeps the loop on the item that shifted into this
                // slot.
                viewList.remove(a);
                a--;
                N--;
            }else if (view == who) {
                off = viewList.get(a).offInvMatrix;
                break;
            }
        }
        
        // If who is null or not in the list, identity is used, so each view gets the matrix
        // modified only by its own offset.
        if (off == null) {
            off = new Matrix();
        }
        
        /* Synchronize all views */
        for (a = 0, N = viewList.size(); a < N; a++) {
            view = viewList.get(a).viewRef.get();
            if (view == null) {
                viewList.remove(a);
                a--;
                N--;
            }else if (view != who) {
                /* Inner view matrix = offset * offsetInv(who) * who.Inner */
                reusableMatrix.reset();
                // With identity offsets every other view receives exactly the given matrix.
                reusableMatrix.postConcat(viewList.get(a).offsetMatrix);
                reusableMatrix.postConcat(off);
                reusableMatrix.postConcat(matrix);
                view.setInnerTransformMatrix(reusableMatrix);
            }
        }
        
        changing = false;
    }
    
    /**
     * Add all child ScrollZoomView in the ViewGroup into the synchronization list.
     * @param parent The ViewGroup
     */
    public void add(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        int N = parent.getChildCount();
        View child;
        for (int a = 0; a < N; a++) {
            child = parent.getChildAt(a);
            // ViewGroup is tested first, so a child that is both a ViewGroup and a ScrollZoomView
            // is searched rather than added.
            if (child instanceof ViewGroup) {
                add((ViewGroup)child);
            }else if (child instanceof ScrollZoomView) {
                add((ScrollZoomView)child);
            }
        }
    }
    
    /**
     * Add a view to the synchronization list.
     * @param v The view
     */
    public void add(ScrollZoomView v) {
        /* by default, the offset matrix is identity */
        add(v, new Matrix());
    }
    
    /**
     * Add a view with its corresponding offset matrix to the synchronization list. 
     * The offset matrix will be used to modify the matrix of the view when it is changed.
     * 
     * @param v The view
     * @param off The offset matrix
     */
    public void add(ScrollZoomView v, Matrix off) {
        // A null offset is treated as identity.
        off = off != null ? off : new Matrix();
        Matrix offInv = new Matrix();
        off.invert(offInv);
        
        /* Prepare info for the view */
        SynchItem item = new SynchItem();
        item.viewRef = new WeakReference<ScrollZoomView>(v);
        item.offsetMatrix = off;
        item.offInvMatrix = offInv;
        
        /* Prepare the view's own matrix change listener */
        final OnMatrixChangedListener listener = v.getOnMatrixChangedListener();
        // An existing listener is kept and runs before synchronization. It is stored so that
        // remove can put it back.
        if (listener == null) {
            v.setOnMatrixChangedListener(this);
        }else{
            v.setOnMatrixChangedListener(new OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
                    listener.onMatrixChanged(who, matrix);
                    SynchMatrixListener.this.onMatrixChanged(who, matrix);
                }
            });
        }
        item.origListener = listener;
        
        /* Now add the item to the synchronization list */
        viewList.add(item);
    }
    
    /**
     * Remove a view from the synchronization list.
     * @param v
     */
    public void remove(ScrollZoomView v) {
        int a, N;
        ScrollZoomView view;
        // Collected views found along the way are pruned too. Only the first item for the view is
        // removed.
        for (a = 0, N = viewList.size(); a < N; a++) {
            view = viewList.get(a).viewRef.get();
            if (view == null) {
                viewList.remove(a);
                a--;
                N--;
            }else if (view == v) {
                view.setOnMatrixChangedListener(viewList.get(a).origListener);
                viewList.remove(a);
                break;
            }
        }
    }
    
    /**
     * Update matrix of all views in the synchronization list with the given matrix
     * @param matrix The matrix
     */
    public void setMatrix(Matrix matrix) {
        // A null source means no view is skipped and no inverse offset is applied.
        onMatrixChanged(null, matrix);
    }
    
    /**
     * Set the minimum zoom scale factor of all added views.
     * @param zoom The minimum zoom factor
     */
    public void setMinZoom(float zoom) {
        // Only zero is rejected. Negative values are passed on to the views.
        if (zoom == 0) {
            throw new IllegalArgumentException("Zoom factor cannot be 0");
        }
        
        ScrollZoomView v;
        for (int a = 0; a < viewList.size(); a++) {
            v = viewList.get(a).viewRef.get();
            if (v != null) {
                v.setMinZoom(zoom);
            }
        }
    }
    
    /**
     * Set the maximum zoom scale factor of all added views.
     * @param zoom The maximum zoom factor
     */
    public void setMaxZoom(float zoom) {
        if (zoom == 0) {
            throw new IllegalArgumentException("Zoom factor cannot be 0");
        }
        
        ScrollZoomView v;
        for (int a = 0; a < viewList.size(); a++) {
            v = viewList.get(a).viewRef.get();
            if (v != null) {
                v.setMaxZoom(zoom);
            }
        }
    }
}
