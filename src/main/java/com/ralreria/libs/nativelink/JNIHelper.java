/*
 * Java-side support for native code. It loads a shared C++ runtime and then a native library,
 * preferring a CPU-architecture-suffixed build. It keeps one weakly referenced instance bound to
 * the current Activity. That instance reads assets as strings, bytes and memory-scaled bitmaps,
 * shows and dismisses a progress dialog by hopping onto the UI thread, and renders wrapped text
 * into bitmaps. Call init with an Activity before shared or any instance method, and keep a strong
 * reference to the result for the Activity's lifetime.
 */
package com.ralreria.libs.nativelink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.libs.utils.CPUInfo;
import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JNIHelper {
    private static String TAG = "JNIHelper";
    private static boolean mCppLibLoaded = false;

    /**
     * Holds the instance only weakly, starting empty. Once the caller drops its strong reference
     * and the object is collected, shared throws and init builds a new one.
     */
    static WeakReference<JNIHelper> self = new WeakReference<JNIHelper>(null);
    private Activity mContext;

    public ProgressDialog loading = null;

    /**
     * Throws if a live instance already exists, which is why init checks self first instead of
     * constructing directly.
     */
    private JNIHelper(Activity context) {
        if (self.get() != null) {
            throw new RuntimeException("Only one instance of JNIHelper is allowed");
        }
        mContext = context;
        self = new WeakReference<JNIHelper>(this);
    }

    public Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("You forgot to call JNIHelper.init(Activity)");
        }
        return mContext;
    }

    /**
     * Turns a link failure into false so loadDefaultCPPLib can try the next runtime name. It goes
     * through smartLoadLibrary_, so the suffixed name is tried before the plain one.
     */
    private static boolean tryLoadLibrary(String tot) {
        boolean ok = false;
        try {
            smartLoadLibrary_(tot);
            ok = true;
        } catch (UnsatisfiedLinkError err) {

        }
        return ok;
    }

    /**
     * Tries gnustl_shared first, then c++_shared. Only success is cached, so after a failure every
     * later call tries both again.
     */
    private static boolean loadDefaultCPPLib() {
        boolean ok = false;
        if (mCppLibLoaded) {
            ok = true;
        } else {
            if (!ok) ok = tryLoadLibrary("gnustl_shared");
            if (!ok) ok = tryLoadLibrary("c++_shared");
            mCppLibLoaded = ok;

            if (!ok) {
                Log.e(TAG, "could not load any default c++ libraries");
            }
        }
        return ok;
    }

    /**
     * The runtime's result is ignored, so a missing C++ runtime only logs and loading of basename
     * still goes ahead.
     */
    public static void smartLoadLibrary(String basename) {
        loadDefaultCPPLib();
        smartLoadLibrary_(basename);
    }

    /**
     * For basename "game" and an architecture string A, this tries "game-A" and then "game". If
     * both fail, the second UnsatisfiedLinkError reaches the caller.
     */
    private static void smartLoadLibrary_(String basename) {
        try {
            String path = basename + "-" + CPUInfo.getArchitecture();
            System.loadLibrary(path);
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary(basename);
        }
    }

    public int nop() {
        return 42;
    }

    /**
     * Creates an instance only when none is alive and context is non-null. In every case an
     * existing instance is rebound to the given context, even a null one. With no live instance
     * and a null context, it returns null.
     */
    public static JNIHelper init(Activity context) {
        JNIHelper gen = self.get();
        if (gen == null && context != null) {
            gen = new JNIHelper(context);
            gen.nop();
            gen = self.get();
        }

        if (gen != null) gen.mContext = context;

        return gen;
    }

    /**
     * Throws rather than returning null when init was never called or the instance has been
     * collected.
     */
    public static JNIHelper shared() {
        JNIHelper gen = self.get();
        if (gen == null) {
            throw new RuntimeException("Forgot to call JNIHelper.init(); on activity init call JNIHelper.init(Activity); be sure to keep a reference of JNIHelper for activities lifetime");
        }
        return self.get();
    }

    public boolean assetExists(String name) {
        boolean exists = false;
        if (name.startsWith("asset://")) {
            name = name.substring("asset://".length());
        }
        try {
            getContext().getAssets().open(name).close();
            exists = true;
        } catch (FileNotFoundException ex) {
            Log.w("IOUtilities", "assetExists failed: " + ex.toString());
        } catch (IOException ex) {
            Log.w("IOUtilities", "assetExists failed: " + ex.toString());
        }
        return exists;
    }

    public String findAsset(String name) {
        String ret;
        if (assetExists(name)) {
            ret = name;
        } else {
            Log.e(TAG, "asset " + name + "Not found");
            ret = null;
        }
        return ret;
    }

    /**
     * Recurses into every entry without a dot, treating it as a folder, and builds paths relative
     * to the asset root. For example, with path "" listing ["img", "a.png"] and "img" holding
     * "b.png", the result is ["img/b.png", "a.png"]. An empty result is null, not an empty array,
     * and the null check on listi relies on that.
     */
    public String[] allAssets(String path) {
        AssetManager assetManager = mContext.getAssets();
        ArrayList<String> files = new ArrayList<String>();

        try {
            if (path == null) path = "";
            String[] list = assetManager.list(path);
            for (int k = 0; k < list.length; k++) {
                int ext = list[k].lastIndexOf('.');
                if (ext < 0) {
                    // This is a folder
                    String[] listi = null;
                    if (path.equals("")) listi = allAssets(list[k]);
                    else listi = allAssets(path + "/" + list[k]);
                    for (int p = 0; listi != null && p < listi.length; p++) {
                        if (listi[p] != null) {
                            files.add(listi[p]);
                        }
                    }
                } else {
                    // This is a  file
                    if (path.equals("")) files.add(list[k]);
                    else files.add(path + "/" + list[k]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] allstr = null;
        if (files.size() == 0) allstr = null;
        else {
            allstr = new String[files.size()];
            files.toArray(allstr);
        }
        return allstr;
    }

    public Bitmap loadBitmap(String bitmap) {
        return loadBitmap(bitmap, -1);
    }

    /**
     * getMemoryClass is scaled by 1024*1024, so it is read as megabytes. When getMaxMemory leaves
     * less than half of it as headroom, the budget drops to 75%.
     */
    public Bitmap loadBitmapSmart(String name) {
        int memoryClass = DeviceInfo.getMemoryClass();
        if (DeviceInfo.getMaxMemory() - memoryClass < memoryClass / 2) {
            memoryClass = (int) (memoryClass * 0.75);
        }
        int mem = memoryClass * 1024 * 1024;
        BitmapFactory.Options op = BitmapUtils.decodeBounds(name);
        int width = op.outWidth;
        int height = op.outHeight;
        // Assumes 4 bytes per pixel, matching the ARGB_8888 decode. With a 64 MB budget (67108864
        // bytes), a 2048x2048 image needs 16777216 bytes, so scale is 0.25. That is not above 0.25
        // but is above 0.1, so pixelCount becomes -2.
        int imageMem = width * height * 4;
        double scale = (double) imageMem / mem;

        int pixelCount = -1;
        if (scale > 0.25)
            pixelCount = -4;
        else if (scale > 0.1)
            pixelCount = -2;
        else
            pixelCount = -1;

        Bitmap b = null;
        try {
            b = loadBitmap(name, pixelCount);
        } catch (java.lang.OutOfMemoryError ex) {
            System.gc();
            b = loadBitmap(name, 2 * pixelCount);
        }
        return b;
    }

    /**
     * An IOException becomes an unchecked RuntimeException carrying the name, so callers get no
     * null for an unreadable file.
     */
    private Bitmap loadBitmap(String bitmap, int pixelCount) {
        Bitmap b = null;
        Log.d(TAG, "load bitmap: " + bitmap);
        try {
            b = BitmapUtils.decode(bitmap, Bitmap.Config.ARGB_8888, false, pixelCount);
            Log.d(TAG, "Bitmap config: " + b.getConfig() + " pc: " + pixelCount + " size: " +
                    b.getWidth() + " x " + b.getHeight() + " = " + DeviceInfo.formatSize(b.getRowBytes() * b.getHeight()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("could not open " + bitmap, e);
        }
        return b;
    }

    /**
     * Splits at the first dot, so the name must contain one. "hero.png" gives "hero~ipad.png",
     * while "a.b.png" gives extension "b.png" and therefore null.
     */
    public String padString(String n) {
        int pos = n.indexOf('.');
        String pre = n.substring(0, pos);
        String pos2 = n.substring(pos + 1);
        String ret = null;

        if (pos2.equals("png"))
            ret = pre + "~ipad.png";
        else {
            Log.d(TAG, "ext = " + pos2);
        }
        return ret;
    }

    public int largestSide() {
        return 12;
    }

    /**
     * Prefers the "~ipad.png" variant of a png name and falls back to the plain name. A missing
     * variant still logs an error inside findAsset before the fallback.
     */
    public String findPNGAsset(String name) {
        String ret = null;
        int s = largestSide();
        if (s <= 1) {
            return findAsset(name);
        }

        String padded = padString(name);
        if (padded == null) return findAsset(name);

        ret = findAsset(padded);
        if (ret != null) return ret;

        Log.d(TAG, "NO " + ret + " found");
        return findAsset(name);
    }

    /**
     * Reading continues until a read returns no bytes, and an I/O error gives null. The bytes
     * are decoded with the platform default charset.
     */
    String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int i = 0;
        while (true) {
            try {
                if (!((i = is.read(buf)) > 0)) break;
                bo.write(buf, 0, i);
            } catch (IOException e) {
                return null;
            }
        }
        String st = bo.toString();
        return st;
    }

    /**
     * Stops on the same end-of-stream rule as readStream.
     */
    byte[] readStreamBinary(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int i = 0;
        while (true) {
            try {
                if (!((i = is.read(buf)) > 0)) break;
                bo.write(buf, 0, i);
            } catch (IOException e) {
                return null;
            }
        }
        return bo.toByteArray();
    }


    /**
     * On an IOException with tryflat set, it retries once through findAsset. Passing false stops
     * further recursion. findAsset returns null for a missing asset, so the retry skips the open
     * and just logs not found.
     */
    public String loadString(String asset, boolean tryflat) {
        String ret = null;
        AssetManager mngr = mContext.getAssets();
        InputStream stream = null;
        Log.d(TAG, "LoadingString " + asset);
        if (asset != null) {
            try {
                stream = mngr.open(asset.startsWith("asset://") ? asset.substring("asset://".length()) : asset);
                ret = readStream(stream);
                stream.close();
            } catch (IOException e) {
                if (tryflat) {
                    return loadString(findAsset(asset), false);
                }
            }
        }

        // ret is also null when readStream hit an I/O error mid-read, so that case logs the same
        // message as a missing file.
        if (ret == null) Log.e(TAG, "filenot found " + asset);
        else Log.d(TAG, "found " + asset);
        return ret;
    }

    /**
     * Any exception from the worker, such as one thrown when no context is bound, is logged and
     * turned into null.
     */
    public String loadString(String asset) {
        String ret;
        try {
            ret = loadString(asset, true);
        } catch (Exception e) {
            Log.e(TAG, "loadString exception: " + e.getMessage());
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Mirrors loadString(String, boolean), with the same single retry through findAsset and the
     * same null-on-failure result.
     */
    public byte[] loadBinary(String asset, boolean tryflat) {
        byte[] ret = null;
        AssetManager mngr = mContext.getAssets();
        Log.d(TAG, "Loading Binary " + asset);
        if (asset != null) {
            try {
                InputStream stream = mngr.open(asset.startsWith("asset://") ? asset.substring("asset://".length()) : asset);
                ret = readStreamBinary(stream);
                stream.close();
            } catch (IOException e) {
                if (tryflat) {
                    return loadBinary(findAsset(asset), false);
                }
            }
        }

        if (ret == null) Log.e(TAG, "filenot found " + asset);
        else Log.d(TAG, "found " + asset);
        return ret;
    }

    /**
     * As with loadString, any exception becomes a logged null.
     */
    public byte[] loadBinary(String asset) {
        byte[] ret;
        try {
            ret = loadBinary(asset, true);
        } catch (Exception e) {
            Log.e(TAG, "loadBinary Exception: " + e.getMessage());
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Vibrates for 500 milliseconds using the Activity's system vibrator service.
     */
    public void vibrate() {
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    }

    public void clearGC() {
        System.gc();
    }

    public String getDocumentsDir() {
        String ret = mContext.getFilesDir().getAbsolutePath();
        // The assert runs only when assertions are enabled, so it cannot be relied on to stop a
        // null.
        assert (ret != null) : "couldn't get documents dir!!!";
        Log.d(TAG, "docdir = " + ret);
        return ret;
    }

    /**
     * Posted to the UI thread so that loaderShow runs again there, where the dialog may be
     * created.
     */
    class LoaderShowTask implements Runnable {
        @Override
        public void run() {
            JNIHelper.this.loaderShow();
        }
    }

    class LoaderDismissTask implements Runnable {
        @Override
        public void run() {
            JNIHelper.this.loaderDismissOnUI();
        }
    }

    /**
     * Clears the field even when no dialog exists, so the next loaderShow always starts from null.
     */
    void loaderDismissOnUI() {
        if (!ThreadUtils.isUIThread()) {
            throw new RuntimeException("loaderDismissOnUI should only be called on UI Thread");
        }
        if (loading != null) loading.dismiss();
        loading = null;
    }

    /**
     * Off the UI thread, this reposts itself and returns at once, so the dialog appears later. On
     * the UI thread, it dismisses any current dialog first, so at most one is ever held.
     */
    public void loaderShow() {
        if (!ThreadUtils.isUIThread()) {
            mContext.runOnUiThread(new LoaderShowTask());
            return;
        }

        loaderDismiss();

        if (loading == null) {
            // The dialog is indeterminate and cannot be cancelled by the user, so only
            // loaderDismiss removes it.
            loading = ProgressDialog.show(mContext, "Loading...", "Thank you for your patience :)", true, false);
        }
    }

    /**
     * Runs the dismissal directly when already on the UI thread; otherwise it is queued
     * asynchronously.
     */
    public void loaderDismiss() {
        if (ThreadUtils.isUIThread()) {
            loaderDismissOnUI();
        } else {
            mContext.runOnUiThread(new LoaderDismissTask());
        }
    }

    /**
     * Text is sized at 8% of DPI, truncated to an int, so 320 dpi gives 25 px. StaticLayout wraps
     * to width, and lines past height are cut off by the bitmap's bounds.
     */
    public Bitmap drawText(String text, int width, int height) {
        int tWidth = width;
        Bitmap textImage = Bitmap.createBitmap(tWidth, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(textImage);

        TextPaint tp = new TextPaint();

        int size = (int) (getDPI() * .08);
        tp.setTextSize(size);

        StaticLayout sl = new StaticLayout(text, tp, tWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(cv);
        return textImage;
    }

    /**
     * Uses the same paint size and layout arguments as drawText, so the result gives the height
     * drawText needs for the same text and width.
     */
    public int getTextHeight(String text, int width) {
        TextPaint tp = new TextPaint();
        int size = (int) (getDPI() * .08);
        tp.setTextSize(size);

        StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        return sl.getHeight();
    }

    public double getDPI() {
        return DeviceInfo.dpi(mContext);
    }
}
