package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralreria.colourvue.drawable.LoadingDrawable;

/**
 * An ImageView that installs a LoadingDrawable as its image and passes colour, shape, block count,
 * block time and start calls straight through to it; restart just calls start.
 */
public class LoadingImageView extends ImageView {
    LoadingDrawable drawable;

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        drawable = new LoadingDrawable();
        // The drawable is created once here and kept, so all setters act on the same instance that
        // is displayed.
        setImageDrawable(drawable);
    }

    public void setColors(int mainColor, int progressColor) {
        drawable.setColors(mainColor, progressColor);
    }

    public void setShape(LoadingDrawable.EShape shape) {
        drawable.setShape(shape);
    }

    public void setNumberOfBlocks(int number) {
        drawable.setNumberOfBlocks(number);
    }

    public void setBlockTime(long millis) {
        drawable.setBlockTime(millis);
    }

    public void start() {
        drawable.start();
    }

    public void restart() {
        start();
    }
}
