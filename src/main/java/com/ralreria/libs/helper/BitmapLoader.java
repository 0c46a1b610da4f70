package com.ralreria.libs.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.utils.ReopenableStream;
import com.ralreria.libs.utils.svg.SVGUtils;
import com.ralreria.utils.FilePaths;

import java.io.IOException;

/**
 * BitmapLoader is responsible for loading in-memory bitmap. Implementations of 
 * BitmapLoader have to provide methods to obtain the bitmap and its original
 * size without running out of memory.
 */
public abstract class BitmapLoader {
    
    /**
     * Load a bitmap with a given target max pixel touch: outWidth*outHeight <= targetPixelCount.
     * Result bitmap can be any size in vertical or horizontal axis.
     *  
     * @param targetPixelCount
     * @return
     */
    public abstract Bitmap load(int targetPixelCount) throws IOException;
    
    /**
     * @return Original width of the bitmap
     */
    public abstract int getOriginalWidth();
    
    /**
     * @return Original height of the bitmap
     */
    public abstract int getOriginalHeight();
    
    /**
     * ReopenableBitmapLoader is a loader that load bitmap backed by a
     * ReopenbleStream. It supports arbitrary loading.
     *
     */
    public static class ReopenableBitmapLoader extends BitmapLoader {
        
        Context context;
        ReopenableStream rstream;
        BitmapFactory.Options options;
        Bitmap.Config config;
        
        
        public ReopenableBitmapLoader(ReopenableStream rstream) {
            config = null;
            options = null;
            
            if (rstream == null) {
                throw new NullPointerException("rstream is null");
            }
            this.rstream = rstream;
        }
        
        public ReopenableBitmapLoader(ReopenableStream rstream, Context context) {
            config = null;
            options = null;
            
            if (rstream == null) {
                throw new NullPointerException("rstream is null");
            }
            this.rstream = rstream;
        }
        
        /**
         * Decode the bounds to get width and height of the bitmap.
         */
        public void decodeBounds() {
            // Bounds are decoded from the stream only once. Later calls reuse the cached options,
            // so the stream is not read again for the size.
            if (options == null) {
                options = BitmapUtils.decodeBounds(rstream);
            }
        }
        
        @Override         
        public Bitmap load(int maxPixelCount) throws IOException {
            // Every call decodes from the stream again; only the bounds are cached, not the
            // bitmap.
            return BitmapUtils.decode(rstream, config, false, maxPixelCount);
        }
        
        @Override
        public int getOriginalWidth() {
            // The first size query triggers the bounds decode. getOriginalHeight shares the same
            // cached result.
            decodeBounds();
            return options.outWidth;
        }
        
        @Override
        public int getOriginalHeight() {
            decodeBounds();
            return options.outHeight;
        }
    }
    
    public static class SVGBitmapLoader extends BitmapLoader {
        final static String TAG = SVGBitmapLoader.class.getSimpleName();
        
        String filePath;
        int displayWidth;
        int displayHeight;
        
        public SVGBitmapLoader(String filePath) {
            String ext = FilePaths.getExtension(filePath);
            // The extension check ignores case, so "SVG" is accepted. Any other extension throws
            // before any field is set.
            if (!ext.equalsIgnoreCase("svg")) {
                throw new IllegalArgumentException("This is not a SVG fie: " + filePath);
            }
            this.filePath = filePath;
            // -1 means the display size has not been set yet. getOriginalWidth and
            // getOriginalHeight return it unchanged until setDisplaySize is called.
            displayWidth = -1;
            displayHeight = -1;
        }
        
        public void setDisplaySize(int targetWidth, int targetHeight) {
            displayWidth = targetWidth;
            displayHeight = targetHeight;
        }
        
        @Override
        public Bitmap load(int maxPixelCount) throws IOException {
            Bitmap bmp = null;
            // Both sides must be positive. Otherwise this logs a warning and returns null instead
            // of throwing. maxPixelCount does not affect the result: the bitmap is rendered at the
            // display size.
            if (displayWidth > 0 && displayHeight > 0) {
                bmp = SVGUtils.easyDecodeAsBitmap(filePath, 
                                                  displayWidth, 
                                                  displayHeight, 
                                                  Bitmap.Config.ARGB_8888 /* TODO: May add support to control config? */);
            }else {
                Log.w(TAG, "Cannot create bitmap based on SVG because display size hasn't been set yet");
            }
            
            return bmp;
        }
        @Override
        public int getOriginalWidth() {
            // For SVG the display size stands in as the original size, so it is -1 before
            // setDisplaySize.
            return displayWidth;
        }
        @Override
        public int getOriginalHeight() {
            return displayHeight;
        }
    }
}
