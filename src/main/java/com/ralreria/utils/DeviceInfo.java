/*
 * Gathers device facts as static helpers: free memory from /proc/meminfo, storage sizes through
 * StatFs, display density and unit conversions, network state, cameras, and whether email or share
 * intents resolve. Methods without a Context argument get the application context from AppKeys, so
 * it must be available before they run. Display density is worked out once and kept in DPI_CACHE
 * and PPC_CACHE, and the pixel/centimetre conversions read those caches. Each of the three
 * supports* checks queries PackageManager once and then keeps a YES or NO answer in its own field.
 * printScreenInfo and printMemoryInfo write these values to the debug log.
 */
package com.ralreria.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralreria.math.NumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    /**
     * YES, NO and MAYBE are the tri-state values of the intent-support caches; MAYBE (-1) equals
     * the value those caches start with, meaning not yet checked.
     */
    public static final int YES = 1;
    public static final int NO = 0;
    public static final int MAYBE = -1;

    private static final String TAG = "DeviceInfo";

    /**
     * Adds up the kilobyte numbers of the MemFree line and, on API 14 (ICE_CREAM_SANDWICH) or
     * later, the Inactive line; if the file can't be opened or a read fails, the total gathered so
     * far is returned, which is 0 when nothing was read.
     */
    public static int readMemFree() {
        int memAvailable = 0;
        File file = new File("/proc/meminfo");
        try {
            InputStream inputmain = new FileInputStream(file);
            InputStreamReader iread = new InputStreamReader(inputmain);
            BufferedReader reader = new BufferedReader(iread, 1024);

            String line, data = null;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, "read: " + line);

                boolean pass = false;
                if (line.contains("MemFree:")) {
                    pass = true;
                }

                if (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // The text must include the colon directly after the word, so lines such as
                    // "Inactive(anon):" don't match and only the plain Inactive line is counted.
                    if (line.contains("Inactive:")) {
                        pass = true;
                    }
                }

                if (pass) {
                    // Every non-digit character is removed, so "MemFree:   123456 kB" becomes
                    // "123456" before parsing.
                    data = line.replaceAll("[^0-9]", "");
                    Log.d(TAG, "available asked = " + data);
                    memAvailable += Integer.parseInt(data);
                }
            }
            reader.close();
            iread.close();
            inputmain.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memAvailable;
    }

    public static long availableMemory(Context c) {
        return 1000;
    }

    public static boolean externalMemoryAvailable() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and is
        // treated as unavailable.
        return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The int block size is widened to long before multiplying, so partitions larger than 2 GB
        // don't overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableExternalMemorySize() {
        // -1 stands for no mounted external storage; formatSize prints it as "-1bytes".
        if (!externalMemoryAvailable()) {
            return -1;
        }
        else {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
    }

    @SuppressWarnings("deprecation")
    public static long getTotalExternalMemorySize() {
        if (!externalMemoryAvailable()) {
            return -1;
        }
        else {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
    }

    /**
     * Values under 1024 stay in bytes, values under 1 MB are shown as whole KB with a thousands
     * comma (1000 KB gives "1,000KB"), and larger values are shown as MB with three decimal
     * places.
     */
    public static String formatSize(long size) {
        String suffix = "bytes";

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                // size is now in KB; scaling by 1000/1024 turns it into thousandths of a MB, e.g.
                // 2048 KB becomes 2000 and is printed as "2.000MB".
                size = size * 1000 / 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // For MB the dot goes three digits from the end, and comma grouping then starts seven
        // characters from the end; for example 1,536,000 KB gives 1500000, then "1500.000", then
        // "1,500.000MB".
        int commaOffset = resultBuffer.length() - 3;
        if (suffix.equals("MB")) {
            resultBuffer.insert(commaOffset, '.');
            commaOffset = resultBuffer.length() - 7;
        }
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    public static int getMemoryClass() {
        // Returns the per-app heap limit in MB that ActivityManager reports, using the AppKeys
        // context.
        ActivityManager am = (ActivityManager) AppKeys.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public static int getMaxMemory() {
        // maxMemory is in bytes and is cut down to whole MB by integer division, e.g. 268,435,456
        // gives 256.
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    }

    public static DisplayMetrics displayMetrics(Context context) {
        // A new DisplayMetrics is filled from the default display on every call, so callers never
        // share an instance.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        return dm;
    }

    public static DisplayMetrics displayMetrics() {
        return displayMetrics(AppKeys.getContext());
    }

    /** This method may not be accurate due to misleading/incorrect metrics */
    private static double getPreciseDpi(DisplayMetrics dm) {
        double x = dm.xdpi;
        double y = dm.ydpi;
        // Returns the mean of the horizontal and vertical physical dpi, e.g. 400 and 410 give 405;
        // the diagonal value in the log is not returned.
        double avgDPI = (x + y) / 2;
        Log.d(TAG, "DPI = " + Math.sqrt(x * x + y * y) + " avg = " + avgDPI);
        return avgDPI;
    }

    public static boolean isDpiReliable() {
        boolean isXYGood = true;
        DisplayMetrics dm = DeviceInfo.displayMetrics();

        double precise = getPreciseDpi(dm);
        double approx = dm.densityDpi;

        // Check if they are similar
        if (!(NumberUtils.similarity(precise, approx) <= .15)) { // add a bit of tolerance
            Log.e(TAG, "x/y dpi are bad: " + dm.toString() + " " + dm.densityDpi);
            isXYGood = false;
        }

        return isXYGood;
    }

    // -1 marks a value that has not been computed yet
    private static double DPI_CACHE = -1;
    /**
     * Both caches are filled together by dpi(); PPC_CACHE is pixels per centimetre.
     */
    private static double PPC_CACHE = -1;

    /**
     * On the first call it uses the averaged xdpi/ydpi if isDpiReliable() accepts them, otherwise
     * the densityDpi bucket, and stores the result; later calls skip the context and return the
     * cached value, e.g. 405 dpi gives about 159.45 pixels per cm.
     */
    public static double dpi(Context context) {
        if (DPI_CACHE < 0) { // Sentinal not set yet
            DisplayMetrics dm = displayMetrics(context);
            if (DeviceInfo.isDpiReliable()) {
                DPI_CACHE = getPreciseDpi(dm);
            }
            else {
                DPI_CACHE = dm.densityDpi;
            }
            // INCHES_TO_CM is a compile-time constant, so using it before its declaration further
            // down is valid.
            PPC_CACHE = DPI_CACHE / INCHES_TO_CM;
        }
        return DPI_CACHE;
    }

    public static double dpi() {
        return dpi(AppKeys.getContext());
    }

    public static double ppi(Context context) {
        // For now ppi == dpi
        return dpi(context);
    }

    public static double ppc(Context context) {
        if (PPC_CACHE > 0) { // Not sentinal
            return PPC_CACHE;
        }
        else {
            // ppi() forwards to dpi(), which fills PPC_CACHE as a side effect, so the field is set
            // by the time it is read on the next line.
            ppi(context); // Set the PPC_CACHE
            return PPC_CACHE;
        }
    }

    public static double ppc() {
        // When the cache is already set, this returns early without fetching the application
        // context.
        return (PPC_CACHE > 0) ? PPC_CACHE : ppc(AppKeys.getContext());
    }

    // This method converts dp unit to equivalent pixels, depending on device
    // density.
    public static int dpToPixels(int dp) {
        // densityDpi / 160 is the dp-to-pixel factor, e.g. 480 dpi gives 3, so 10 dp becomes 30 px
        // after rounding.
        final float scale = AppKeys.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        return Math.round(dp * scale);
    }

    public static double dpToPixels(double dp) {
        // Same factor as the int overload, but the result is not rounded.
        final double scale = AppKeys.getContext().getResources().getDisplayMetrics().densityDpi / 160.0;
        return dp * scale;
    }

    // This method converts device specific pixels to density independent
    // pixels.
    public static double pixelsToDp(double px) {
        // Reverses the dp scale, e.g. 30 px at 480 dpi gives 10 dp.
        double dp = px * 160f / (AppKeys.getContext().getResources().getDisplayMetrics().densityDpi);
        return dp;
    }

    // This method converts device specific pixels to scale-independent pixels.
    public static float pixelsToSp(float px) {
        // scaledDensity includes the user's font scale, so the same px gives fewer sp when larger
        // text is selected.
        float sp = px / AppKeys.getContext().getResources().getDisplayMetrics().scaledDensity;
        return sp;
    }

    public static double pixelsToCm(double px) {
        // Uses the cached pixels per cm, e.g. 318.9 px at 159.45 px/cm is 2 cm.
        return px / ppc();
    }

    public static double cmToPixels(double cm) {
        return ppc() * cm;
    }

    // This method converts scale-independent pixels to device specific pixels.
    public static float spToPixels(float sp) {
        float px = sp * AppKeys.getContext().getResources().getDisplayMetrics().scaledDensity;
        return px;
    }

    public static final double INCHES_TO_CM = 2.54;

    /**
     * Returns the screen diagonal in centimetres, not inches.
     */
    public static double screenSize() {
        /*
		 * Since we're dealing with two approximations here (dpi can be read as API and via
		 * high precision), we'll show the discrepancies for the other
		 */

        DisplayMetrics dm = DeviceInfo.displayMetrics();
        double x = dm.widthPixels;
        double y = dm.heightPixels;
        double diagnol;

        if (DeviceInfo.isDpiReliable()) {
            // When the metrics are reliable, each axis is divided by its own dpi before the
            // Pythagoras step, which allows for pixels that aren't square.
            x = x / dm.xdpi;
            y = y / dm.ydpi;
            diagnol = Math.sqrt(x * x + y * y);
        }
        else {
            // Fallback example: 1080x1920 px gives a 2202.9 px diagonal, which is 4.589 inches at
            // 480 dpi and about 11.66 cm after the final multiply.
            diagnol = Math.sqrt(x * x + y * y);
            diagnol = diagnol / dm.densityDpi;
        }

        return diagnol * INCHES_TO_CM;
    }

    // This method returns the screen width in pixels
    public static int getScreenWidth() {
        return displayMetrics().widthPixels;
    }

    // This method returns the screen height in pixels
    public static int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    // This method returns the smallest of screen width and screen height in
    // pixels
    public static int getSmallestWidth() {
        DisplayMetrics dm = DeviceInfo.displayMetrics();
        // Taking the smaller side gives the same result in portrait and landscape.
        return dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
    }

    public static int getLargestWidth() {
        DisplayMetrics dm = DeviceInfo.displayMetrics(); // FIXME get actual useable size
        return dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
    }

    // This method returns the API level
    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    // This method check if the internet is connected
    public static boolean isInternetConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null checks return false when there is no connectivity service or no active network.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppKeys.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean supportsCamera() {
        PackageManager packageManager = AppKeys.getContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Camera.getNumberOfCameras is only called from API 9 (GINGERBREAD) on; earlier levels report
     * 0 or 1 from the camera feature flag.
     */
    public static int getCameraCount() {
        if (getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
            return Camera.getNumberOfCameras();
        }
        else {
            return supportsCamera() ? 1 : 0;
        }
    }

    public static boolean hasFrontFacingCamera() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // getCameraCount() is evaluated again on each pass, and the loop stops at the first camera
        // that faces the front.
        for (int i = 0; i < getCameraCount(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasBackFacingCamera() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int i = 0; i < getCameraCount(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds MAYBE until the first query, then YES or NO, and that answer is reused while the
     * process runs.
     */
    private static int mSupportsSimpleEmail = -1;

    /**
     * <p>
     * Checks if the device supports sending a simple email with a recipient, subject and text.
     * </p>
     */
    public static boolean supportsSimpleEmail() {
        if (mSupportsSimpleEmail == YES) {
            return true;
        }
        else if (mSupportsSimpleEmail == NO) {
            return false;
        }
        else {
            // Builds a send intent with a sample recipient, subject and body; if any activity
            // resolves it, that counts as support.
            Context context = AppKeys.getContext();
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "dummy subject");
            String[] email = { "someone@mail.example" };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "random text");

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolved = pm.queryIntentActivities(emailIntent, 0);
            if (resolved.size() > 0) {
                mSupportsSimpleEmail = YES;
                return true;
            }
            else {
                mSupportsSimpleEmail = NO;
                return false;
            }
        }
    }

    /**
     * Same tri-state caching as mSupportsSimpleEmail, but for the multiple-attachment check.
     */
    private static int mSupportsEmailWithMultipleAttachments = -1;

    /**
     * <p>
     * Checks if the device supports sending an email with two attachments.
     * </p>
     *
     * <p>
     * This is best not manually checked, but there isn't any reliable data source which reports
     * this.
     * </p>
     */
	public static boolean supportsEmailWithMultipleAttachments() {
		if (mSupportsEmailWithMultipleAttachments == YES) {
			return true;
		}
		else if (mSupportsEmailWithMultipleAttachments == NO) {
			return false;
		}
		else {
			Context context = AppKeys.getContext();
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("plain/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "random subject");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("random message<br>\n<br>\n"));

			// Both stream URIs point at the same file under the app's external files directory;
			// only intent resolution is queried, so the file is never opened here.
			File fakeFile = new File(context.getExternalFilesDir(null), "makeup_attachment.jpg");
			ArrayList<Uri> uris = new ArrayList<Uri>(2);
			uris.add(Uri.fromFile(fakeFile));
			uris.add(Uri.fromFile(fakeFile));
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolved = pm.queryIntentActivities(emailIntent, 0);
			if (resolved.size() > 0) {
				mSupportsEmailWithMultipleAttachments = YES;
				return true;
			}
			else {
				mSupportsEmailWithMultipleAttachments = NO;
				return false;
			}
		}
    }

    /**
     * Same tri-state caching as the two email flags, for the image-share check.
     */
    private static int mSupportsSharingImage = -1;

    /**
     * <p>
     * Checks if the device supports sharing an image through the share button
     * </p>
     *
     * <p>
     * Since all properties of a class have the same default values (0), -1 is used to indicate it is unknown
     * </p>
     */
    public static boolean supportsSharingImage() {
        if (mSupportsSharingImage == YES) {
            return true;
        }
        else if (mSupportsSharingImage == NO) {
            return false;
        }
        else {
            Context context = AppKeys.getContext();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(context.getExternalFilesDir(null), "file.jpg")));

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolved = pm.queryIntentActivities(shareIntent, 0);
            if (resolved.size() > 0) {
                mSupportsSharingImage = YES;
                return true;
            }
            else {
                mSupportsSharingImage = NO;
                return false;
            }
        }
    }

    /**
     * Unlike the supports* checks above, nothing is cached, so each call queries PackageManager
     * again.
     */
    public static boolean supportsIntent(Intent intent) {
        Context context = AppKeys.getContext();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        return resolved.size() > 0;
    }

    public static int count(Intent intent) {
        Context context = AppKeys.getContext();
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, 0).size();
    }

    /**
     * Returns a send intent locked to the first listed package that can handle the image, or null
     * if none of them can.
     */
    public static Intent getTwitterIntent(File image) {
        String[] twitterApps = new String[] {
            // package // name - purpose
            "com.twitter.android", // official
            "com.twidroid", // twidroid
            "com.handmark.tweetcaster", // Tweecaster
            "com.thedeck.android" };
        // TweetDeck

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        String ext = FilePaths.getExtension(image.toString());
        // "jpg" and "jpeg" both map to image/jpeg; any other extension is used as the subtype as
        // it stands, e.g. "png" gives image/png.
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            tweetIntent.setType("image/jpeg");
        }
        else {
            tweetIntent.setType("image/" + ext);
        }
        tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));

        PackageManager packManager = AppKeys.getContext().getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, 0);

        if (resolvedInfoList != null) {
            // The outer loop follows the preference list, so an earlier entry wins even if a later
            // one resolves first; packages are matched by prefix with startsWith.
            for (int i = 0; i < twitterApps.length; i++) {
                for (ResolveInfo resolveInfo : resolvedInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName != null && packageName.startsWith(twitterApps[i])) {
                        tweetIntent.setPackage(packageName);
                        return tweetIntent;
                    }
                }
            }
        }

        return null;
    }

    public static List<ResolveInfo> resolveIntent(Intent i) {
        PackageManager packManager = AppKeys.getContext().getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(i, 0);
        // A null query result becomes an empty list, so callers never receive null.
        return resolvedInfoList != null ? resolvedInfoList : new ArrayList<ResolveInfo>();
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static void printScreenInfo() {
        int screenWidthPx = getScreenWidth();
        int screenHeightPx = getScreenHeight();
        // Both dp values come from fresh display metrics reads and use densityDpi.
        double screenWidthDp = pixelsToDp(getScreenWidth());
        double screenHeightDp = pixelsToDp(getScreenHeight());
        Log.d(TAG,
                "Screen Size: " + screenWidthPx + " x " + screenHeightPx + " (pixels) " + screenWidthDp + " x " + screenHeightDp + " (dp)"
                        + System.getProperty("line.separator")
                        + "Screen Density: estimate "
                        + DeviceInfo.displayMetrics().densityDpi
                        + " precise (may not be accurate) "
                        + getPreciseDpi(DeviceInfo.displayMetrics())
                        + System.getProperty("line.separator"));
    }

    public static void printMemoryInfo() {
        // When external storage isn't mounted, both external values print as "-1bytes".
        Log.d(TAG,
                "Memory Class: " + getMemoryClass() + " / Maximum Memory: " + getMaxMemory()
                        + System.getProperty("line.separator")
                        + "Internal Memory (Available/Total): " + DeviceInfo.formatSize(DeviceInfo.getAvailableInternalMemorySize())
                        + " / " + DeviceInfo.formatSize(DeviceInfo.getTotalInternalMemorySize())
                        + System.getProperty("line.separator")
                        + "External Memory (Available/Total): " + DeviceInfo.formatSize(DeviceInfo.getAvailableExternalMemorySize())
                        + " / " + DeviceInfo.formatSize(DeviceInfo.getTotalExternalMemorySize())
                        + System.getProperty("line.separator"));
    }
}
