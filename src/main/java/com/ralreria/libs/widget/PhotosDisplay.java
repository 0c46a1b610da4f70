/*
 * A BitmapView that draws an ItemDisplay of photo items, passes content size, matrix and touch
 * events to it, and lets the user replace or delete a tapped item. onItemClicked stores the tapped
 * index in selectedIndex and offers a dialog. Choosing a photo starts the gallery, and the result
 * arrives through onSignal("onActivityResult"), which hands it to GalleryUtils and then to
 * setPhoto. setPhoto frames the decoded file with makePolar and puts it on the item at
 * selectedIndex, so that index must survive until the gallery returns. New items use a default
 * picture cached through a static weak reference.
 */
package com.ralreria.libs.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ralreria.libs.drawable.ItemDisplay;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.GalleryUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotosDisplay extends BitmapView implements ItemDisplay.OnItemClickedListener, SignalManager.SignalListener{

    public static String defaultFile = "asset://polarbg.png";

	Activity activity;
    GalleryUtils gallery;
    ItemDisplay photos;
    /**
     * Shared by every instance. It is weak, so the bitmap can be freed when nothing else holds it,
     * and getDefault then decodes it again.
     */
    static WeakReference<Bitmap> defaultPic = null;
    /**
     * -1 means no item is selected.
     */
    int selectedIndex = -1;
    /**
     * The movement setting to restore when the item dialog closes.
     */
    boolean parentAllowTouch;

	public PhotosDisplay(Context context){
		this(context, null);
	}
	
	public PhotosDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		photos=new ItemDisplay(getResources());

		// The same ItemDisplay is both the drawn content and the touch listener, so touches go
		// straight to the items.
		setDrawable(photos);
	    setOnTouchListener(photos);
	    
	    photos.setOnItemClickedListener(this);
		
		// If the context is not an Activity, activity stays null until setActivity is called or
		// onSignal fills it from the Signaler.
		if (context instanceof Activity)
			setActivity((Activity)context);

	}
	
	public void setContentSize(int width, int height) {
		super.setContentSize(width, height);
		photos.setContentSize(width, height);
	}
	
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);
		// Gives ItemDisplay the view's current matrix and size, so its drawing and hit-testing
		// match the BitmapView.
		photos.setMatrix(matrix);
		photos.setSuperDimensions(getWidth(), getHeight());
	}

	@Override
	public void onItemClicked(ItemDisplay item, final int index) {
		// Item movement is stopped while the dialog is open; the dismiss listener below restores
		// parentAllowTouch.
		photos.setAllowMovement(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Photo select");
        final int itemIndex=index;
        final String[] items = {"Choose Photo", "Delete", "Cancel"};
        selectedIndex = index;
        builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in items: 0 chooses a photo, 1 deletes, and anything else
				// (Cancel) just clears the selection.
				switch (which) {
                    case 0:
                        startGallery();
                        // keep selectedIndex for the photo returned by the gallery
                        return;

					case 1:
						photos.removeItem(itemIndex);
                        selectedIndex = -1;
						break;

					default:
				}
                // Cancel
				selectedIndex = -1;
			}
		});
		AlertDialog alert=builder.show();
		alert.setOnDismissListener(new AlertDialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Restores the caller's setting, not just true, so a view whose movement was
				// turned off stays that way.
				photos.setAllowMovement(parentAllowTouch);
				
			}
		});
		
	
	}

    public void startGallery() {
        GalleryUtils.startGalleryIntent(activity, this);
    }

    public void setPhoto(String fileName) {
        Bitmap bmp = null;
        try {
            // Decoding is limited to 90000 pixels. A null result or any caught error shows a
            // message and leaves the item as it was.
            bmp = BitmapUtils.decode(fileName, null, false, 90000); // 300x300
            if (bmp != null) {
                // The framed copy replaces the decoded bitmap, which is recycled because the copy
                // no longer needs it.
                Bitmap polar = makePolar(bmp);
                bmp.recycle();
                bmp = polar;
            } else {
                DialogUtils.showOk(getContext(), "Could not load picture");
            }
        } catch (FileNotFoundException e) {
            DialogUtils.showOk(getContext(), "Could not load picture");
        } catch (IOException e) {
            DialogUtils.showOk(getContext(), "Could not load picture");
        } catch (OutOfMemoryError e) {
            DialogUtils.showOk(getContext(), "Not enough memory to load picture");
        }

        if (bmp != null) {
            // Writes to the item chosen in onItemClicked; the Choose Photo branch left
            // selectedIndex set for this.
            photos.getItem(selectedIndex).setBitmap(bmp);
        }
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // Handles the gallery result forwarded from onActivityResult
    @Override
    public void onSignal(Object Signaler, Comparable<?> signalName,
            Object[] params) {
        if (signalName.equals("onActivityResult")) {
            if (activity == null) {
                this.activity = (Activity) Signaler;
            }

            // gallery is non-null only while start runs, which is what isGalleryRunning reports.
            gallery = new GalleryUtils(activity, this);

            gallery.start(((Integer) params[0]).intValue(), // requestCode
                    ((Integer) params[1]).intValue(), // resultCode
                    (Intent) params[2], // Intent
                    new GalleryUtils.OnFileObtainedListener() {  // Callback

                        @Override
                        public void OnFileObtained(String fileName) {
                        	if (fileName != null) {
                        		setPhoto(fileName);
                        	}
                        }
                    });
            gallery = null;

        }
    }



    public void drawFinal(Canvas canvas) {
        photos.drawFinal(canvas);
    }

    /**
     * Returns the cached bitmap if it is still alive. Otherwise it decodes defaultFile with a
     * 160000-pixel limit and caches it weakly. A null decode or an IOException becomes a
     * RuntimeException, and an OutOfMemoryError passes to the caller, where add catches it.
     */
    public Bitmap getDefault() {
        Bitmap bmp = null;
        if (defaultPic != null)
            bmp = defaultPic.get();

        if (bmp == null) {
            try {
                bmp = BitmapUtils.decode(defaultFile, null, false, 160000);//400x400
                if (bmp == null)
                    throw new RuntimeException("could not load " + defaultFile);
                defaultPic = new WeakReference<Bitmap>(bmp);

            } catch (IOException e) {
                throw new RuntimeException("could not load " + defaultFile, e);
            }
        }
        return bmp;
    }

    /**
     * Example: a 300x300 bitmap gives a 340x340 result. It is filled black, then a white rect from
     * (2,2) to (338,338) leaves a 2px black border. The image drawn at (20,20) ends at 320,
     * leaving an 18px white margin on each side.
     */
    public static Bitmap makePolar(Bitmap bmp) {
        int w = bmp.getWidth() + 40;
        int h = bmp.getHeight() + 40;
        Bitmap polarImage = Bitmap.createBitmap(w, h, bmp.getConfig());
        Canvas canvas = new Canvas(polarImage);
        canvas.drawARGB(255, 0, 0, 0);

        Rect rect = new Rect();
        rect.set(2, 2, w - 2, h - 2);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);

        canvas.drawBitmap(bmp, 20, 20, null);

        return polarImage;
    }

    public void clearAll() {
        photos.clear();
    }

    public void add() {
        try {
            photos.addItem(getDefault());
        } catch (OutOfMemoryError e) {
            DialogUtils.showOk(getContext(), "Not enough memory to add photo");
        }
    }

    /**
     * Touch events and item movements will be allowed
     * @param allow
     */
    public void setAllowMovement(boolean allow) {
        // Stored so that the item dialog's dismiss listener restores this same setting.
        this.parentAllowTouch = allow;
    	photos.setAllowMovement(allow);
    }
    public boolean isGalleryRunning() {
    	if (gallery != null) {
    		return true;
    	}
    	return false;
    }

}
