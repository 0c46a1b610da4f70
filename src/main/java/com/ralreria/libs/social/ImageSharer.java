package com.ralreria.libs.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.ralreria.colourvue.R;
import com.ralreria.libs.ShareUtils;
import com.ralreria.libs.data.FileCache;
import com.ralreria.libs.tasks.SaveImageTask;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

/**
 * A class to handle sharing of images. e-mail will support multiple attachments,
 * though certain versions of Android do not support this. This is encapsulated
 * in a delegate tasks
 * 
 *
 */
public class ImageSharer implements SaveImageTask.OnSaveCompleteListener {

	final String TAG = ImageSharer.class.getSimpleName();
	
	public static interface Delegate {
		/**
		 * Returns the Bitmap to use for sharing
		 * @param source
		 * @return
		 */
		public abstract Bitmap getShareBitmap(ImageSharer source);
		/**
		 * For e-mail. This will be ignored if multiple attachments are not supported.
		 * Returns an ArrayList of Bitmap to use to share.
		 * @param source
		 * @return
		 */
		public abstract ArrayList<Bitmap> getShareBitmaps(ImageSharer source);
	}
	
	public static enum Goal {
		twitter, facebook, facebook_alt, email, share, save
	}
	
	FileCache mFileCache = new FileCache("ImageSharer");
	/**
	 * One cache per kind of goal: emailSaved for email, saved for save, and shareSaved for
	 * twitter, facebook_alt and share. Reusing a file skips encoding the bitmap again.
	 */
	ArrayList<File> emailSaved;
	File saved;
	File shareSaved;
	Activity activity;
	String prefix;
	Goal goal;
	Delegate delegate;
	String subject,body;
	Intent shareIntent;
	CharSequence [] shareParams;
	boolean allowMultipleAttachments;
	
	/**
	 * 
	 * @param prefix - used for storing pictures
	 * @param act - the activity
	 * @param del - an object that implements getShareBitmap(ImageSharer) to return a bitmap
	 */
	public ImageSharer(String prefix, Activity act,Delegate del) {
		activity = act;
		this.prefix = prefix;
		delegate = del;
		emailSaved = new ArrayList<File>();
		setAllowMultipleAttachments(false);
	}
	
	private boolean checkHasEmail() {
		if (DeviceInfo.supportsSimpleEmail()) {
			return true;
		} else {
			DialogUtils.showOk(activity,R.string.dialogok_noemail_title,R.string.dialogok_noemail_message);
			return false;
		}
	}
	
	/**
	 * Checks if the device has an internet connection, displaying a warning if
	 * not connected.
	 * @return true if connected
	 */
	public boolean checkInternetConnection() {
		if (DeviceInfo.isInternetConnected()) {
			return true;
		} else {
			DialogUtils.showOk(activity,R.string.dialogok_nointernet_title,R.string.dialogok_nointernet_message);
			return false;
		}
	}
	
	/**
	 * Saves the provided bitmap to the cache
	 * @param bmp
	 * @return File saved to, or null
	 */
	File saveBitmapToCache(Bitmap bmp)
	{
		// The name comes from milliseconds since boot, so each save gets a new file. Two saves in
		// the same millisecond would share a name.
		File f = mFileCache.getCacheFile( "share" + SystemClock.elapsedRealtime() + ".jpg" );
		boolean success = false;
	    try {
	    	OutputStream outStream = null;
			outStream = new FileOutputStream(f);
		    try {
		    	// JPEG at quality 95. An exception here, or a failure to open the stream, leaves
		    	// success false, so both end in the cleanup below.
		    	success = bmp.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
		    } catch (Exception e) {
		    	// Shouldn't happen
		    }
		    IOUtils.closeQuietly(outStream);
		} catch (FileNotFoundException e) {
			// shouldn't happen
		}
	    
	    // On failure the partial file is deleted and a toast is shown, so callers only need to
	    // check for null.
	    if (!success) {
	    	f.delete();
	    	f = null;
	    	DialogUtils.makeToast("Error sharing");
	    }

	    return f;
	}
	
	/**
	 * Performs share or save without user interaction
	 * @return true if saving something. in that case the save calls onSaveComplete
	 * false if step already complete (was already saved) 
	 */
	boolean saveNow() {
		// Forget cached files that no longer exist on disk, so the steps below encode again
		// instead of handing over a missing file.
		if (saved != null && !saved.exists()) {
			saved = null;
		}
		if (shareSaved != null && !shareSaved.exists()) {
			shareSaved = null;
		}
		// Attachments are all or nothing. One missing file discards the whole set.
		if (emailSaved.size() > 0) {
			// if any one or more attachments are no longer there, clear them all
			boolean problem = false;
			for (File f : emailSaved) {
				if (!f.exists()) {
					problem = true;
					break;
				}
			}
			if (problem) {
				emailSaved.clear();
			}
		}
		
		// A false return means the file for the current goal is ready and the caller can act on it
		// right away.
		if (saved != null && goal == Goal.save) {
			// already saved, do nothing
			return false;
		}
		if (shareSaved != null && (goal == Goal.twitter || goal == Goal.facebook_alt ||
				goal == Goal.share)) {
			// already saved, done
			return false;
		}
		if (emailSaved.size() > 0 && goal == Goal.email) {
			// already saved, done
			return false;
		}
		
		ArrayList<Bitmap> bmpArray;
				
		// Email uses a single bitmap unless multiple attachments were allowed and the device
		// supports them.
		if (goal == Goal.email) {
			if (allowMultipleAttachments) {
				bmpArray = delegate.getShareBitmaps(this);
			} else {
				Bitmap bmp = delegate.getShareBitmap(this);
				bmpArray = new ArrayList<Bitmap>();
				bmpArray.add(bmp);
			}
			// Returns true so the caller does not go on to send.
			if (bmpArray == null) {
				Log.e(TAG,"Failed to save multiple images for e-mail");
				return true;
			}
			File file;
			for (Bitmap bmp : bmpArray) {
				file = saveBitmapToCache(bmp);
				if (file != null) {
					emailSaved.add(file);
				} else {
					Log.e(TAG,"Failed to save multiple images for e-mail");
					// One failed attachment drops the whole set, so a partial set is never mailed.
					emailSaved.clear();
					return true;
				}
			}
			// Re-enters email with the stored subject and body. This time saveNow finds emailSaved
			// filled and returns false, so the inner call sends. The outer call then sees true and
			// does nothing more.
			email(subject,body);
		} else {
			Bitmap bmp = delegate.getShareBitmap(this);
			if (bmp != null) {
				if (goal == Goal.save) {
					// Saving to pictures reports back to onSaveComplete through this listener.
					BitmapUtils.saveToPictures(activity,bmp,prefix,this);
				} else {
					File f = saveBitmapToCache(bmp);
					if (f != null) {
						// The cache save is synchronous but goes through the same onSaveComplete
						// path. That path stores shareSaved and calls doShare, doTwitter or
						// doFacebook again, which then finds the file and shares it.
						onSaveComplete(f);
					}
				}
			} else {
				Log.e(TAG,"Failed to save image");
				return true;
			}
		}
		
		return true;
	}
	
	public Goal getGoal() {
		return goal;
	}
	
	public void setShareIntent(Intent intent) {
		shareIntent = intent;
	}
	
	/**
	 * Start NOW process to share as an image
	 */
	private void doShare()
	{
		goal = Goal.share;
		if (!saveNow()) {
			// The custom intent is used for one share only. It is cleared only once a share
			// actually happens.
			ShareUtils.shareImage(activity, shareSaved,shareIntent,shareParams);
			shareIntent = null;
		}
	}
	
	/**
	 * Start NOW process to share using the facebook alternative
	 */
	private void doFacebook() {
		goal = Goal.facebook_alt;
		if (!saveNow()) {
			ShareUtils.shareFacebook(activity, shareSaved,shareParams);
		}
	}
	
	/**
	 * Start NOW process to share using Twitter
	 */
	private void doTwitter() {
		goal = Goal.twitter;
		if (!saveNow()) {
			ShareUtils.shareTwitter(activity, shareSaved,shareParams);
		}
	}
	
	/**
	 * Start NOW process to save to pictures
	 */
	public void save() {
		goal = Goal.save;
		if (!saveNow()) {
			// already saved
			DialogUtils.makeToast(R.string.toast_already_saved);
		}
	}
	
	/**
	 * Start NOW process to facebook
	 */
	public void facebook() {
		if (checkInternetConnection()) {
			goal = Goal.facebook;
		}
	}
	
	/**
	 * Start NOW process to send via e-mail
	 * @param subject
	 * @param body
	 */
	public void email(String subject, String body) {
		if (checkInternetConnection() && checkHasEmail()) {
			goal = Goal.email;
			this.subject = subject;
			this.body = body;
			// subject and body are kept in fields because saveNow re-enters email with them after
			// saving the attachments.
			if (!saveNow()) {
				ShareUtils.shareEmail(activity, emailSaved,subject,body);
				this.subject = null;
				this.body = null;
			}
		}
	}
	
	/**
	 * Start NOW process to share as an image;
	 * Intent will be extracted from the shareIntent passed to setShareIntent
	 * CharSequence parameters will be added as EXTRA_TEXT
	 */
	public void share(CharSequence ... texts) {
		// shareParams is cleared only after doShare returns. This keeps it set through the
		// synchronous re-entry from onSaveComplete.
		shareParams = texts;
		doShare();
		shareParams = null;
	}
	

	/**
	 * Start NOW process to tweet.
	 * CharSequence parameters will be added as EXTRA_TEXT
	 */
	public void twitter(CharSequence ... texts)
	{
		if (checkInternetConnection()) {
			shareParams = texts;
			doTwitter();
			shareParams = null;
		}
	}
	
	/**
	 * Start NOW process to facebook via alternative method
	 * CharSequence parameters will be added as EXTRA_TEXT
	 */
	public void facebookAlternative(CharSequence ... texts)
	{
		if (checkInternetConnection()) {
			shareParams = texts;
			doFacebook();
			shareParams = null;
		}
	}
	
	
	/**
	 * Set whether to allow the use of multiple attachments. This only takes effect
	 * if the device supports e-mail with multiple attachments; otherwise it stays false.
	 * @param allow
	 */
    public void setAllowMultipleAttachments(boolean allow) {
		// A request to allow multiple attachments is kept only when the device reports support for
		// them.
		if (allow) {
			allow = DeviceInfo.supportsEmailWithMultipleAttachments();
		}
		this.allowMultipleAttachments = allow;
	}
	
	/**
	 * Call this when the image changes, so the next action encodes fresh files instead of reusing
	 * old ones.
	 */
	public void resetSaves()
	{
		saved = null;
		shareSaved = null;
		emailSaved.clear();
	}
	
	@Override
	public void onSaveComplete(File f)
	{
		// The goal decides which cache slot gets the file.
		if (goal == Goal.save) {
			saved = f;
		} else if (goal == Goal.twitter || goal == Goal.facebook_alt ||
				goal == Goal.share) {
			shareSaved = f;
		}
		// Share goals re-enter their action to finish. A save ends here, and facebook and email
		// are not re-entered.
		if (goal != null && goal != Goal.save) {
			if (goal == Goal.twitter)
				doTwitter();
			if (goal == Goal.facebook_alt)
				doFacebook();
			if (goal == Goal.share)
				doShare();
		}
	}
}
