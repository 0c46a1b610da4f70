package com.ralreria.colourvue.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.SeekBar;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.AppKeys;

import java.io.IOException;

// Used for applying a theme to the seek bar.
public class ViewUtility
{
    /**
    * Initialize a theme for the seek bar.
    * Warning: Need to call this method all the time the seekbar is resize or when initializing the view.
    * Ex: When setting height or width (landscape portrait). Need to reset the theme.
    * @param seekbar
    * @param width
    * @param height
    * @param colorBgFill
    * @param colorProgress
    * @param ctx
    */
   public static void applyThemeToSeekBar(SeekBar seekbar, int width, int height, int colorBgFill, int colorProgress, Context ctx)
   {
       // Margin for small size. 20%
       int min = Math.min(height, width);
       // All sizes come from the smaller side. With min 100: margin 20, thumb offset -2, corner
       // radius 33 (integer division happens before the float conversion).
       int margin = (int) (min * 0.20);
       
       // Thumb bitmap will be bigger outmargin, to make it easier to handle (float outside).
       int outmargin = -(int) (margin * 0.10);
       
       // setup radius based on size.
       float radius = min / 3;
       
       //@@ Apply Theme. Based on width and height.
       GradientDrawable grabgFill = new GradientDrawable();
       grabgFill.setColor(colorBgFill);
       grabgFill.setCornerRadius(radius);
       grabgFill.setSize(width, height);

       // Only the background is inset, so the progress fill is drawn larger than the track behind
       // it.
       InsetDrawable idrawable = new InsetDrawable(grabgFill, margin);

       // Clip Drawable
       GradientDrawable gcData = new GradientDrawable();
       gcData.setColor(colorProgress);
       gcData.setCornerRadius(radius);
       gcData.setSize(width, height);

       // The fill is clipped from the left. Its level (0..10000) sets how much shows, and it is
       // layered above the inset background.
       ClipDrawable drawable = new ClipDrawable(gcData, Gravity.LEFT, ClipDrawable.HORIZONTAL);

       Drawable[] layers = new Drawable[2];
       layers[0] = idrawable;
       layers[1] = drawable;

       LayerDrawable progressdrawable = new LayerDrawable(layers);

       int progress = seekbar.getProgress();
       int max = seekbar.getMax();

       // Level is progress scaled to 0..10000, so 30 of 100 gives 3000. It is set because the
       // drawable is newly created.
       double ratio = (double) progress / (double) max;

       seekbar.setProgressDrawable(progressdrawable);
       seekbar.getProgressDrawable().setLevel((int) (ratio * 10000.0));

       // Minimun Height for the seek bar.
       seekbar.setMinimumHeight(height);

       int paddingWidth = (int) (min * 0.1);
       int paddingHeight = paddingWidth;
       seekbar.setPadding(0, paddingHeight, 0, paddingHeight);
       
       // Set Thumb.
       Drawable thumbDrawable = null;
       
       // With min 100: padding 10, thumbDim 95 - 20 = 75. min must be at least 2, or thumbDim is
       // 0, which createScaledBitmap rejects.
       int thumbDim = ((int)(min * 0.95)) - (paddingWidth * 2);
              
       try
       {
           Bitmap decoded = BitmapUtils.decode("Layout/sliderThumbH.png", Bitmap.Config.ARGB_8888, false, -1, ctx);
           decoded = (Bitmap.createScaledBitmap(decoded, thumbDim, thumbDim, true)); 
           thumbDrawable = new BitmapDrawable(AppKeys.getApplication().getResources(), decoded);
       }
       catch(IOException ioException)
       {
           ioException.printStackTrace();
       }
       catch(OutOfMemoryError ooms)
       {
           ooms.printStackTrace();
       }
       
       // If decoding failed with an IO or memory error, a plain white circle of the same size is
       // used instead.
       if(thumbDrawable == null)
       {
           ShapeDrawable circle = new ShapeDrawable(new OvalShape());
           circle.getPaint().setColor(Color.WHITE);
           circle.setIntrinsicHeight(thumbDim);
           circle.setIntrinsicWidth(thumbDim);
           thumbDrawable = circle;
       }
       
       seekbar.setThumb(thumbDrawable);
       // The negative offset lets the thumb reach slightly past the track ends.
       seekbar.setThumbOffset(outmargin);       
   }
}
