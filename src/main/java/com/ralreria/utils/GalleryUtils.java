/*
 * Lets the user pick an image and turns the returned Uri into a local file path.
 * `startGalleryIntent` launches an ACTION_GET_CONTENT picker. The caller then hands the result
 * intent to `start`, which pulls out the Uri with `getMainUri` and runs a FromGalleryTask. That
 * task shows a cancellable progress dialog and runs a ResolveTask in the background, which repeats
 * ResolveTaskStage passes. Each pass checks the static ResolveCache, then tries the Uri as a file
 * path, then queries the content resolver, and finally copies the stream into the cache with
 * DownloadBitmapTask. The path, or null, reaches the OnFileObtainedListener via `pickedFile`. A
 * missing Uri goes to `onFailed` instead.
 */
package com.ralreria.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.ralreria.colourvue.R;
import com.ralreria.libs.RequestCodes;
import com.ralreria.libs.thread.BasicTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

public class GalleryUtils {
    static final String TAG = GalleryUtils.class.getSimpleName();
    
    /**
     * The field initializer runs before the constructor body, which then overwrites this value
     * with a code keyed on the activity and obj, or with 0 when the activity is null.
     */
    public int REQUEST_GALLERY = RequestCodes.nextCode(this);
    
    public static int getRequestCode(Activity context, Object obj) {
    	// When obj is the activity itself, it is passed once rather than twice as part of the key.
    	if(context == obj)return RequestCodes.nextCode(GalleryUtils.class, obj);
    	return RequestCodes.nextCode(GalleryUtils.class, context, obj);
    }
    
    public static void startGalleryIntent(Activity activity, Object obj) {
    	Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        
        // Zero handlers means a toast and no launch. One handler is launched directly. More than
        // one gets a chooser titled with `select_picture`. The result comes back under the code
        // from `getRequestCode(activity, obj)`.
        int numOfIntents = DeviceInfo.count(intent);
        
        if(numOfIntents == 0) {
        	DialogUtils.makeToast("Oh no! You don't have a gallery app");
        }
        else {
	        if(numOfIntents > 1) {
	        	intent = Intent.createChooser(intent, activity.getString(R.string.select_picture));
	        }
	        activity.startActivityForResult(intent, getRequestCode(activity, obj));
        }
    }

    public interface OnFileObtainedListener {
        void OnFileObtained(String fileName);
    }
    Activity activity;
    public GalleryUtils(Activity activity, Object obj) {
        this.activity = activity;
        if(activity != null) REQUEST_GALLERY = getRequestCode(activity, obj);
        else REQUEST_GALLERY = 0;
    }

    OnFileObtainedListener mFileObtained;
    public void setOnFileObtainedListener(OnFileObtainedListener listener) {
        mFileObtained = listener;
    }
    Intent intent;
    /**
     * `requestCode` and `resultCode` are not examined here, so the caller must filter them before
     * calling. Loading defaults to showing the dialog.
     */
    public void start(int requestCode, int resultCode, Intent intent, OnFileObtainedListener listener) {
        start(requestCode, resultCode, intent, listener, true);
    }
    public void start(int requestCode, int resultCode, Intent intent, OnFileObtainedListener listener, boolean loading) {
        mFileObtained = listener;
        this.intent = intent;
        fromGallery(intent, loading);

    }
    ProgressDialog progressDialog;
    void showLoading(Runnable r) {
        // Calls must alternate with `dismissLoading`, since a second dialog while one is showing
        // throws. The dialog is indeterminate and cancellable only when a Runnable is given, and
        // cancelling runs that Runnable.
        if(progressDialog != null)throw new RuntimeException("progress dialog should be null");
        Context context = activity;
        String title = "Loading";
        String loading = AppKeys.getContext().getString(R.string.loading);
        boolean cancel = r != null;
        progressDialog = ProgressDialog.show(context, title, loading, true, cancel, new LoadingCancelListener(r));
    }
    void dismissLoading() {
        if(progressDialog != null)progressDialog.dismiss();
        // The field is cleared even when no dialog exists, which lets the next `showLoading`
        // proceed.
        progressDialog = null;
    }
    /**
     * Maps Uri strings to resolved paths. Its methods are synchronized because stages run off the
     * main thread.
     */
    static class ResolveCache {
        LruCache<String,String> cache = new SizedCache(1048576);
        class SizedCache extends LruCache<String,String> {
            SizedCache(int maxSize) {
                super(maxSize);
            }
            protected int sizeOf(String key, String value) {
                // Size is counted in characters, not bytes. For example, a 40-char key plus a
                // 60-char path costs 100 of the 1048576 budget.
                return (key.length() + value.length());
            }
        }
        public synchronized void put(String key, String value) {
            cache.put(key, value);
        }
        public synchronized String get(String key) {
            String ret = cache.get(key);
            if(ret == null)return null;
            // if the cache data isn't valid then clear it
            if(!FilePaths.urlPathExists(ret)) {
                cache.remove(key);
                ret = null;
            }
            return ret;
        }
        public synchronized void clear() {
            cache.evictAll();
        }
    }
    /**
     * Static, so all GalleryUtils instances share one cache.
     */
    static private ResolveCache resolveCache = new ResolveCache();
    void pickedFile(String fileName) {
        dismissLoading();
        // `mFileObtained` must be set. FromGalleryTask checks this in `onPreExecute`.
        mFileObtained.OnFileObtained(fileName);
    }

    class PickedFileRunnable implements Runnable {
        final String fileName;
        PickedFileRunnable(String fileName) {
            this.fileName = fileName;
        }
        public void run() {
            pickedFile(fileName);
        }
    }
    /**
     * Bound to the main looper, so `pickedFileThreaded` can be called from a background thread and
     * still deliver on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    void pickedFileThreaded(String file) {
        handler.post(new PickedFileRunnable(file));
    }
    public boolean showToast = true;
    OnFailedListener mOnFailed;
    public interface OnFailedListener {
        void onFailed(GalleryUtils galleryUtils);
    }
    public void setOnFailedListener(OnFailedListener l) {
        mOnFailed = l;
    }
    public void onFailed() {
        if(mOnFailed != null) {
            mOnFailed.onFailed(this);
        }
        // The file listener also receives null, so a caller with only that listener still learns
        // of the failure.
        if(mFileObtained != null)mFileObtained.OnFileObtained(null);
    }
    public static Uri alternativePicasaUri(Uri uri) {
        if(uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
        }
        else {
            uri = Uri.parse(uri.toString().replace("com.google.android.gallery3d","com.android.gallery3d"));
        }
        return uri;
    }
    public class ResolveTask extends BasicTask<Integer, String> {

        Uri selectedImage;
        public ResolveTask(Uri uri) {
            selectedImage = uri;
        }

        @Override
        protected String doInBackground() {
            // Begins with the original Uri. Each later pass re-parses the previous pass's result.
            String ret = selectedImage.toString();
            ResolveTaskStage stage;
            // Ends on cancellation, on a null result, or when a stage sets mIsDone. A stage that
            // returns a non-null result without setting it gets another pass on that result.
            while(true) {
                stage = new ResolveTaskStage(Uri.parse(ret));
                stage.executeAsSubTask(this);
                if(isCancelled())return null;
                ret = stage.getSubed();
                if(stage.mIsDone || ret == null)break;
            }
            return ret;
        }
    }
    /**
     * Performs one resolution attempt. It sets `mIsDone` on every exit except the google gallery3d
     * branch, whose non-null result makes ResolveTask run another stage on it.
     */
    private class ResolveTaskStage extends BasicTask<Integer, String> {
        Uri selectedImage;
        public ResolveTaskStage(Uri uri) {
            selectedImage = uri;
        }
        boolean mIsDone = false;
        @Override
        protected String doInBackground() {
            // cache
            String ret = resolveCache.get(selectedImage.toString());
            // A cache hit ends resolution at once with the cached path.
            if(ret != null) {
                mIsDone = true;
            }
            // try to work with a file as provided
            else {
                String str = FilePaths.pathFromURI(selectedImage);
                if(isCancelled()) {
                    mIsDone = true;
                    return null;
                }
                try {
                    (new FileInputStream(str)).close();
                    ret = str;
                    mIsDone = true;
                }
                catch(FileNotFoundException e) {
                    if(isCancelled())return null;
                    Cursor cursor = null;
                    try {
                        // Asks for the DATA (file path) and DISPLAY_NAME columns. A null cursor
                        // means no usable provider, which leads to the download branch below.
                        cursor = AppKeys.getContext().getContentResolver().query(selectedImage, new String[]{
                                MediaStore.Images.Media.DATA, // filepath
                                MediaStore.Images.Media.DISPLAY_NAME //title
                        }, null, null, null);
                        if(isCancelled())throw new CancellationException();
                        // data for picasa = filename
                        if(cursor != null) {
                            cursor.moveToFirst();
                            if(isCancelled())throw new CancellationException();
                            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if(isCancelled())throw new CancellationException();
                            // For google gallery3d Uris, DATA holds a name or Uri that is resolved
                            // by a fresh nested ResolveTask. The cursor is closed and nulled first
                            // so the finally block does not close it again.
                            if(selectedImage.toString().startsWith("content://com.google.android.gallery3d") && !selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                                String file = cursor.getString(dataIndex);
                                cursor.close();
                                cursor = null;
                                if(file == null) {
                                    mIsDone = true;
                                    return null;
                                }
                                Uri newuri = Uri.parse(file);
                                ResolveTask stage = resolve(newuri);
                                stage.executeAsSubTask(this);
                                ret = stage.getSubed();
                                return ret;
                            }
                            int titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                            if(isCancelled())throw new CancellationException();
                            // `getColumnIndex` returns -1 for an absent column. When DISPLAY_NAME
                            // exists, the content is copied into the cache through
                            // DownloadBitmapTask.
                            if(titleIndex != -1) {
                                cursor.close();
                                cursor = null;
                                DownloadBitmapTask task = new DownloadBitmapTask(selectedImage);
                                task.executeAsSubTask(this);
                                ret = task.getSubed();
                                mIsDone = true;
                                return ret;
                            }
                            mIsDone = true;
                            return null;
                        }
                        else {
                            if(isCancelled())throw new CancellationException();
                            if(cursor != null) {
                                cursor.close();
                            }
                            // An empty Uri string ends with null rather than attempting a
                            // download.
                            if (selectedImage == null || selectedImage.toString().length() <= 0) {
                                mIsDone = true;
                                return null;
                            }
                            DownloadBitmapTask task = new DownloadBitmapTask(selectedImage);
                            task.executeAsSubTask(this);
                            ret = task.getSubed();
                            mIsDone = true;
                            return ret;
                        }
                    }
                    catch (CancellationException e2) {
                        mIsDone = true;
                        return null;
                    }
                    finally {
                        // Closes the cursor on any exit that did not already close and null it.
                        if(cursor != null)cursor.close();
                    }
                }
                catch(IOException e) {
                    if(isCancelled())return null;
                    Cursor cursor = AppKeys.getContext().getContentResolver().query(selectedImage, new String[]{
                            MediaStore.Images.Media.DATA, //filepath
                            MediaStore.Images.Media.DISPLAY_NAME //title
                    }, null, null, null);
                    if(isCancelled())throw new CancellationException();
                    // data for picasa = filename
                    if(cursor != null) {
                        cursor.moveToFirst();
                        if(isCancelled())throw new CancellationException();
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if(isCancelled())throw new CancellationException();
                        if(selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                        }
                        int titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        if(isCancelled())throw new CancellationException();
                        // Same DISPLAY_NAME test as the first branch: present means the stream is
                        // copied via DownloadBitmapTask.
                        if(titleIndex != -1) {
                            cursor.close();
                            DownloadBitmapTask task = new DownloadBitmapTask(selectedImage);
                            task.executeAsSubTask(this);
                            ret = task.getSubed();
                            mIsDone = true;
                            return ret;
                        }
                        throw new CancellationException();
                    }
                    else {
                        if(isCancelled())throw new CancellationException();
                        if(cursor != null) {
                            cursor.close();
                        }
                        if (selectedImage != null) {
                        }
                        mIsDone = true;
                        return null;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Wraps one resolution for the UI. The dialog's cancel action cancels the task and dismisses
     * the dialog. A null resolution still reaches the listener through `pickedFile`, not through
     * `onFailed`.
     */
    class FromGalleryTask extends BasicTask<Integer, String> {
        Uri selectedImage;
        boolean mShowLoading;
        FromGalleryTask(Uri uri) {
            this(uri, true);
        }
        FromGalleryTask(Uri uri, boolean loading) {
            selectedImage = uri;
            mShowLoading = loading;
        }
        class CancelLoadingRunnable implements Runnable {
            public void run() {
                cancel(true);
                dismissLoading();
            }
        }
        @Override
        protected void onPreExecute() {
            if(mFileObtained == null)throw new RuntimeException("no listener for results, calling this function is useless");
            // `showLoading` throws if a dialog is already up, so starting a second loading task
            // before the first finishes fails here.
            if(mShowLoading)showLoading(new CancelLoadingRunnable());
        }
        @Override
        protected String doInBackground() {
            ResolveTask task = resolve(selectedImage);
            task.executeAsSubTask(this);
            return task.getSubed();
        }

        @Override
        protected void onPostExecute(String str) {
            pickedFile(str);
        }
    }
    public ResolveTask resolve(Uri uri) {
        return new ResolveTask(uri);
    }
    class LoadingCancelListener implements DialogInterface.OnCancelListener {
        final Runnable onCancel;
        LoadingCancelListener(Runnable r) {
            onCancel = r;
        }
        public void onCancel(DialogInterface dialog) {
            onCancel.run();
        }
    }
    /**
     * Prefers the intent's data Uri. Otherwise it reads the "android.intent.extra.STREAM" extra,
     * taking a single Uri or the first list element. A non-Uri list element triggers a
     * ClassCastException, which is swallowed and yields null.
     */
    public static Uri getMainUri(Intent intent) {
        final Uri selectedImage;
        if(intent == null) {
            selectedImage = null;
        }
        else {
            selectedImage = intent.getData();
            if (selectedImage == null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object obj = bundle.get("android.intent.extra.STREAM");
                    try {
                        if (obj instanceof Uri) {
                            return (Uri) obj;
                        }
                        if (obj instanceof List) {
                            return (Uri) (((List) obj).get(0));
                        }
                    } catch (ClassCastException e2) {
                    }
                }
            }
        }
        return selectedImage;
    }
    void fromGallery(Intent intent, boolean loading) {
        final Uri selectedImage = getMainUri(intent);
        // With no Uri no task runs. The optional toast is shown and both failure paths fire
        // through `onFailed`.
        if (selectedImage == null) {
        	if(showToast)DialogUtils.makeToast("error getting file");
        	onFailed();
        }
        else {
            fromGallery(selectedImage, loading);
        }
    }
    public void fromGallery(Uri selectedImage, OnFileObtainedListener listener) {
        fromGallery(selectedImage, listener, true);
    }
    public void fromGallery(Uri selectedImage, OnFileObtainedListener listener, boolean loading) {
        // Rejects null at once, because FromGalleryTask's `onPreExecute` would otherwise throw
        // later.
        if(listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        mFileObtained = listener;
        fromGallery(selectedImage, loading);
    }
    void fromGallery(Uri selectedImage, boolean loading) {
        FromGalleryTask task = new FromGalleryTask(selectedImage, loading);
        task.execute();
    }
    public interface OnFileDownloadCompleteListener {
    	void onFileDownloadComplete(String file);
    	void onFileDownloadFailed(Uri url);
    }
    
    /**
     * Copies an http(s) URL or a content-resolver Uri into cache/downloads/<tag>. A missing tag
     * becomes a random UUID, so each task writes a new file. Retry defaults to 3.
     */
    public static class DownloadBitmapTask extends BasicTask<Integer, String> {
    	String tag;
    	Uri url;
    	int retry;
    	public DownloadBitmapTask(Uri url) {
    		this(null,url,3);
    	}
    	public DownloadBitmapTask(String tag, Uri url) {
    		this(tag,url,3);
    	}
    	public DownloadBitmapTask(String tag, Uri url, int retry) {
    		this.tag = tag;
    		this.url = url;
    		this.retry = retry;
    		if(this.tag == null)this.tag = UUID.randomUUID().toString();
    	}
    	String tryDownload() {
			if(retry < 0)throw new IndexOutOfBoundsException("retry is negative? "+retry);
			File downloadDir = new File(FilePaths.getCacheDir(),"downloads");
			Context context = AppKeys.getContext();
    		OutputStream os = null;
			InputStream is = null;
			if(isCancelled())return null;
			if(!downloadDir.exists())downloadDir.mkdirs();
			final File file = new File(downloadDir, tag);
			try {
				String urlstr = url.toString();
				// Only http and https go through `URL.openStream`. Every other scheme is opened
				// with `ContentResolver.openInputStream`.
				if(urlstr.startsWith("http://") || urlstr.startsWith("https://")) {
					is = (new URL(url.toString())).openStream();
				}
				else {
					is = context.getContentResolver().openInputStream(url);
				}
				// Cancellation surfaces as InterruptedIOException, which the IOException catch
				// turns into null.
				if(isCancelled())throw new InterruptedIOException("canceled");
				os = new FileOutputStream(file);
				if(isCancelled())throw new InterruptedIOException("canceled");
				// `closeQuietly` in the finally block then ignores the second close of the streams
				// already closed here.
				IOUtils.copy(is, os);
				os.close();
				is.close();
				return file.getAbsolutePath();
			}
			catch(FileNotFoundException e) {
				Log.d(TAG, "File not found " + url.toString());
				// Swaps to the other gallery3d authority so the next retry tries it. Retries then
				// alternate between the two Uris.
				url = GalleryUtils.alternativePicasaUri(url);
				return null;
			}
			catch(MalformedURLException e) {
				Log.d(TAG,"Malformed url " + url.toString());
				return null;
			}
			catch(IOException e) {
				return null;
			}
			finally {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}
    	}
    	@Override
		protected String doInBackground() {
    		// Calls `tryDownload` at most `retry` times and counts the field down. With 3, a
    		// FileNotFoundException on try 1 makes try 2 use the swapped Uri and try 3 swap back.
    		// With 0, nothing is attempted and the result is null. The loop exits at 0, so
    		// `tryDownload`'s negative check never fires from here.
    		while(true) {
    			if(retry <= 0)break;
    			if(isCancelled())break;
    			String ret = tryDownload();
    			if(ret != null)return ret;
    			retry--;
    		}
    		return null;
		}
    }
}
