/*
 * Starts the main activity, fixes the colour map at 200 by 200 pixels and picks one point on it.
 * It then checks three things: the picked colour is fully opaque and has a hue, setting the
 * saturation to zero turns that colour into a grey, and the selected-colour swatch shows that same
 * grey.
 */
package com.ralreria.colourvue.widgets.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.ralreria.colourvue.AppRunner;
import com.ralreria.colourvue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorPickerTest {

    @Test
    public void pickingOnTheMapGivesAnOpaqueColourThatFollowsTheSaturation() throws Exception {
        View main = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(),
                com.ralreria.colourvue.free.MainActivity.class)).getWindow().getDecorView();
        ColorPickerImageView map = main.findViewById(R.id.color_picker_color_map);
        // Measuring and laying out at exactly 200 by 200 pixels fixes the map's bounds, so the
        // touch at (100, 150) falls inside the map whatever size the activity gave it.
        map.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 200, 200);

        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        int full = map.getSelectedColor();
        assertEquals(255, Color.alpha(full));
        // Red and blue differ here, which shows the point gave a hue rather than a grey; at zero
        // saturation below, the two channels must be equal.
        assertNotEquals(Color.red(full), Color.blue(full));

        map.setSaturationLevel(0f);
        int grey = map.getSelectedColor();
        assertEquals(255, Color.alpha(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
        android.widget.ImageView swatch = main.findViewById(R.id.color_picker_color_selected);
        // The swatch's top-left pixel must equal the grey, so setSaturationLevel has to refresh
        // the swatch bitmap as well as the value from getSelectedColor.
        assertEquals(grey, ((android.graphics.drawable.BitmapDrawable) swatch.getDrawable()).getBitmap().getPixel(0, 0));
    }
}
