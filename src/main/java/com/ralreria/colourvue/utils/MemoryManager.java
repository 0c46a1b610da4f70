/*
 * Derives per-device image budgets once, in a static initializer, from the memory class, heap
 * limit and largest screen width, then scales them at run time by a shared multiplier. The
 * multiplier starts at 1.0, is replaced by loadMemoryMultiplier from a range saved in private
 * preferences, and shrinks through reduceForLowMemory, which saves the new value as the range end.
 * The photo, thumb, addon and fit-screen getters turn budgets and multiplier into pixel counts
 * through BitmapUtils, while the hair and icon getters return the tier scale values. Out-of-memory
 * handling marks the device low on memory, warns the user unless saving, and requests garbage
 * collection.
 */
package com.ralreria.colourvue.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.util.Log;

import com.ralreria.colourvue.R;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

//$$ The memory manager class tracks current memory usages, and provides memory hints for all decoding operations.
public class MemoryManager
{
    public static final String TAG = "MemoryManager";
    
    /**
     * Doubles are stored under these keys as raw long bits, since SharedPreferences has no double
     * type; MAX and START are written by loadMemoryMultiplier, END by recordMemoryMultiplier.
     */
    protected static final String PREFS_NAME_MEMORY = "memory";
    protected static final String PREFS_MM_MAX = "mm_max";
    protected static final String PREFS_MM_START = "mm_start";
    protected static final String PREFS_MM_END = "mm_end";
    
    private static boolean isLowMemory;
    private static int fitScreenSize;
    private static int scaleIconLarge;
    private static int scaleIconMedium;
    private static int scaleIconSmall;
    private static int scaleHair;
    /**
     * Public and mutable; the memory-class tier sets it to 3, 5, 10 or 20.
     */
    public static int  undoStackSize;
    private static double photoPercentMem;
    private static double photoThumbPercentMem;
    private static double addonPercentMem;

    /**
     * Shared scale on the budgets; stays 1.0 until loadMemoryMultiplier runs, and
     * reduceForLowMemory clamps it at 0.4.
     */
    private static double mMemoryMultiplier;
    
    static
    {
        int memClass = DeviceInfo.getMemoryClass();
        int maxMemory = DeviceInfo.getMaxMemory();
        int maxScreenSize = DeviceInfo.getLargestWidth();
        int minScreenSize = DeviceInfo.getSmallestWidth();
        Log.d(TAG, "Memory: " + memClass + "/" + maxMemory);
        Log.d(TAG, "Screen sizes: min " + minScreenSize + " max " + maxScreenSize);
        
        // Clamp so the fit-screen size is at least 320 on small screens.
        if(maxScreenSize < 320)
        {
            maxScreenSize = 320;
        }
        
        photoPercentMem = 0.1;
        photoThumbPercentMem = 0.025;
        addonPercentMem = 0.005;
        fitScreenSize = maxScreenSize;
        isLowMemory = false;

        // Tiers are class 24 and below, 25 to 48, 49 to 64, and above 64; only the lowest tier
        // starts flagged low on memory.
        if(memClass <= 24)
        {
            scaleIconLarge = -2;
            scaleIconMedium = -2;
            scaleIconSmall = -1;
            scaleHair = -4;
            isLowMemory = true;

            undoStackSize = 3;
        }
        else if(memClass <= 48)
        {
            scaleIconLarge = -2;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -2;
            undoStackSize = 5;
        }
        else if(memClass <= 64)
        {
            scaleIconLarge = -1;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -2;

            undoStackSize = 10;
        }
        else
        {
            scaleIconLarge = -1;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -1;

            undoStackSize = 20;
        }
        
        // Fail safe to reduce image sizes
        if(memClass > 24 && memClass <= 64)
        {
            // Uses integer halving: with class 48 and heap 64, 64 - 48 = 16 is below 24, so the
            // three percentages and the fit size drop to three quarters (0.1 becomes 0.075) and
            // the large-icon scale drops to -2.
            if(maxMemory - memClass < memClass/2)
            {
                photoPercentMem *= 0.75;
                photoThumbPercentMem *= 0.75;
                addonPercentMem *= 0.75;
                fitScreenSize = (int) (fitScreenSize * 0.75);
                
                scaleIconLarge = -2;
                isLowMemory = true;
            }
        }

        mMemoryMultiplier = 1.0;
    }

    //$$ return a handle to the preferences storage
    protected static SharedPreferences getPreference()
    {
        Context context = AppKeys.getContext();
        return context.getSharedPreferences(PREFS_NAME_MEMORY, Context.MODE_PRIVATE);
    }

    //$$ write the current memory multiplier as the end of the range
    public static void recordMemoryMultiplier()
    {
        Editor editor = getPreference().edit();
        // commit writes synchronously on the calling thread.
        editor.putLong(PREFS_MM_END, Double.doubleToRawLongBits(mMemoryMultiplier));
        editor.commit();
    }

    //$$ try to scan the range for best memory multiplier
    public static void loadMemoryMultiplier()
    {
        SharedPreferences prefs = getPreference();
        // Missing keys read as 1.0, so a first run has start = end = max = 1.0, takes the else
        // branch and yields 1.0.
        double max = Double.longBitsToDouble(prefs.getLong(PREFS_MM_MAX, Double.doubleToRawLongBits(1.0)));
        double start = Double.longBitsToDouble(prefs.getLong(PREFS_MM_START, Double.doubleToRawLongBits(1.0)));
        double end = Double.longBitsToDouble(prefs.getLong(PREFS_MM_END, Double.doubleToRawLongBits(1.0)));
        double newStart;
        
        // set the new range
        if(start > end)
        {
            max = start;
            newStart = (start + end)/2;
        }
        else // the end is higher
        {
            // Otherwise climb halfway from end toward max: end 0.8 with max 1.0 gives 0.9.
            newStart = end + (max - end) * 0.5;
        }

        Log.d(TAG, "MemoryMultiplier: last start " + start + ", last end " + end + ", max " + max + ", new start " + newStart);

        Editor editor = prefs.edit();
        editor.putLong(PREFS_MM_MAX, Double.doubleToRawLongBits(max));
        editor.putLong(PREFS_MM_START, Double.doubleToRawLongBits(newStart));
        // Only max and start are saved; end keeps its stored value until recordMemoryMultiplier
        // writes again.
        editor.commit();

        mMemoryMultiplier = newStart;        
    }
    
    public static boolean isDeviceLowInMemory()
    {
        return isLowMemory;
    }
    
    public static double getMemoryMultiplier()
    {
        return mMemoryMultiplier;
    }
    
    public static void reduceForLowMemory()
    {
        mMemoryMultiplier *= 0.9;
        // Each call takes 10 percent off, clamped at 0.4: 0.5 becomes 0.45, while 0.42 would give
        // 0.378 and so becomes 0.4.
        if(mMemoryMultiplier < 0.4)
        {
            mMemoryMultiplier = 0.4;
        }
        Log.d(TAG, "Memory Multiplier reduced: " + mMemoryMultiplier);

        // Saving the lowered value as the range end lets the next loadMemoryMultiplier see start >
        // end.
        recordMemoryMultiplier();
    }
    
    public static void onOutOfMemoryDetected(final boolean forSave)
    {
        // init warning
        if(!forSave)
        {
            DialogUtils.makeToast(R.string.out_of_memory_warning);
        }
        
        Log.e(TAG, "Out of memory detected.");

        isLowMemory = true;
        
        System.gc();
        
        flurryTrackingOfOutOfMemory(DeviceInfo.getMemoryClass(), DeviceInfo.getMaxMemory());
    }
    
    /**
     * Builds event parameters from the memory class and the class/heap pair; class 48 and heap 64
     * give combo "48/64".
     */
    public static void flurryTrackingOfOutOfMemory(int classMem, int maxMem)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("class", classMem + "");
        
        String combo = classMem + "/" + maxMem;
        params.put("combo", combo);
    }
    
    public static int getPixelCountForPhoto()
    {
        // The photo budget scales with the square of the multiplier: at 0.9 the share is 0.1 ×
        // 0.81 = 0.081, while the thumb and addon budgets below scale linearly.
        return BitmapUtils.getPixelCountForPercentMemory(photoPercentMem * mMemoryMultiplier * mMemoryMultiplier, Config.ARGB_8888);
    }
    
    public static int getPixelCountForPhotoThumb()
    {
        return BitmapUtils.getPixelCountForPercentMemory(photoThumbPercentMem * mMemoryMultiplier, Config.ARGB_8888);
    }

    public static int getPixelCountForAddon()
    {
        return BitmapUtils.getPixelCountForPercentMemory(addonPercentMem * mMemoryMultiplier, Config.ARGB_8888);
    }

    public static int getPixelCountForFitScreen()
    {
        // Scales the fit side length, not the area, by the multiplier before converting it with
        // the memory class.
        return BitmapUtils.getPixelCountForSize((int)(fitScreenSize * mMemoryMultiplier), DeviceInfo.getMemoryClass());
    }

    /**
     * Returns the tier hair scale rather than a computed pixel count; below multiplier 0.5 it
     * doubles, so -2 becomes -4.
     */
    public static int getPixelCountForHair()
    {
        int mem = scaleHair;
        if(mMemoryMultiplier < 0.5)
        {
            mem = scaleHair * 2;
        }
        return mem;
    }

    public static int getPixelCountForLargeIcon()
    {
        int mem = scaleIconLarge;
        // Only a value of exactly -1 doubles to -2, so tiers already at -2 stay there.
        if(mMemoryMultiplier < 0.5 && mem == -1)
        {
            mem = mem * 2;
        }
        return mem;
    }

    public static int getPixelCountForMediumIcon()
    {
        int mem = scaleIconMedium;
        if(mMemoryMultiplier < 0.5 && mem == -1)
        {
            mem = mem * 2;
        }
        return mem;
    }

    /**
     * Small icons ignore the multiplier.
     */
    public static int getPixelCountForSmallIcon()
    {
        int mem = scaleIconSmall;
        return mem;
    }

    public static String getMemoryInfo()
    {
        String info = "Memory: " + DeviceInfo.getMemoryClass() + " / "  + DeviceInfo.getMaxMemory() + ". mm = " + mMemoryMultiplier;
        return info;
    }

    public static void printBitmapInfo(Bitmap bmp, String bmpName)
    {
        // Size is row bytes times height, which counts any row padding.
        String dbg = "Bitmap (" + bmpName + ") config: " + bmp.getConfig() + " size: " + bmp.getWidth() + " x " + bmp.getHeight() + " = " + DeviceInfo.formatSize(bmp.getRowBytes() * bmp.getHeight());
        Log.d(TAG, dbg);
    }

    public static void printStringInfo(String str, String strName)
    {
        // Formats the character count, not an encoded byte size.
        String dbg = "String (" + strName + ") size: " + DeviceInfo.formatSize(str.length());
        Log.d(TAG, dbg);
    }
    
}
