package com.ralreria.libs.social.beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.ralreria.colourvue.R;
import com.ralreria.libs.ShareUtils;
import com.ralreria.libs.tasks.SaveImageTask;
import com.ralreria.libs.utils.BitmapUtils;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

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
		 * Returns a List of Bitmap to use to share.
		 * @param source the source of the request
		 * @return a List of Bitmaps. Can be multiple bitmaps for sharing. Only the
		 * first Bitmap is used if the goal is save.
		 */
		public abstract List<Bitmap> getShareBitmaps(ImageSharer source);
		
		/**
		 * Function called before performing a goal. This allows the delegate method to cancel the goal.
		 * @param caller The sharer about to execute its current goal.
		 * @param saved The files that have been saved as jpg for sharing.
		 * @return true to continue, false to cancel
		 */
		public abstract boolean shouldDoGoal(ImageSharer caller, List<File> saved);
	}
	
	public static enum Goal {
		 facebook, email, share, save
	}
	
	/**
	 * The top of the stack is the current goal. Nested calls from onSaveComplete push on top of
	 * the goal that started them.
	 */
	Stack<Goal> goalStack = new Stack<Goal>();
	/**
	 * Both share and email use this list, so files encoded for one are reused by the other.
	 */
	ArrayList<File> emailSaved;
	File saved;
	Activity activity;
	String prefix;
	Delegate delegate;
	String subject,body;
	Intent shareIntent;
	CharSequence [] shareParams;
	
	/**
	 * 
	 * @param prefix - used for storing pictures
	 * @param act - the activity
	 * @param del - an object that implements getShareBitmaps(ImageSharer) to return bitmaps
	 */
	public ImageSharer(String prefix, Activity act,Delegate del) {
		activity = act;
		this.prefix = prefix;
		delegate = del;
		emailSaved = new ArrayList<File>();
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
	private boolean checkInternetConnection() {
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
		File f = new File(FilePaths.getCacheDir(),"share" + SystemClock.elapsedRealtime() + "_" + emailSaved.size() + ".jpg");
		boolean success = false;
	    try {
	    	OutputStream outStream = null;
			outStream = new FileOutputStream(f);
		    try {
		    	success = bmp.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
		    } catch (Exception e) {
		    	// Shouldn't happen
		    }
		    IOUtils.closeQuietly(outStream);
		} catch (FileNotFoundException e) {
			// shouldn't happen
		}
	    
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
		if (saved != null && !saved.exists()) {
			saved = null;
		}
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
		
		if (saved != null && getGoal() == Goal.save) {
			// already saved, do nothing
			return false;
		}
		// A file cached by email is reused for share, and a file cached by share is reused for
		// email.
		if (emailSaved.size() > 0 && getGoal() == Goal.share) {			
			// already saved, done
			return false;
		}
		if (emailSaved.size() > 0 && getGoal() == Goal.email) {
			// already saved, done
			return false;
		}
		
		// The delegate is asked for every goal. A null or empty result pops the goal and returns
		// true, so the caller neither sends nor pops.
		List<Bitmap> bmpArray = delegate.getShareBitmaps(this);
		
		if (bmpArray == null || bmpArray.isEmpty()) {
			Log.e(TAG,"Failed to save multiple images for e-mail");
			goalStack.pop();
			return true;
		}
		// Share and email encode synchronously and return false, so the caller proceeds in the
		// same call. Only save goes through onSaveComplete.
		if (getGoal() != Goal.save) {
			File file;
			for (Bitmap bmp : bmpArray) {
				file = saveBitmapToCache(bmp);
				if (file != null) {
					emailSaved.add(file);
				} else {
					Log.e(TAG,"Failed to save multiple images for e-mail");
					emailSaved.clear();
					goalStack.pop();
					return true;
				}
			}
			return false;
		} else {
			// Only the first bitmap is saved. onSaveComplete pops the save goal once the save
			// finishes.
			BitmapUtils.saveToPictures(activity,bmpArray.get(0),prefix,this);
			return true;
		}
	}
	
	public Goal getGoal() {
		// Returns null for an empty stack, since peek would throw EmptyStackException.
		return goalStack.size() == 0 ? null : goalStack.peek();
	}
	
	public void setShareIntent(Intent intent) {
		shareIntent = intent;
	}
	
	public void setupIntent(Intent intent) {
		// More than one file goes out as a list of Uris under EXTRA_STREAM, and a single file as
		// one Uri. The type is set only when the intent has none: "share123.jpg" gives
		// "image/jpeg" and "a.png" gives "image/png".
		if (emailSaved.size() > 1) {
			// multiple attachments
			ArrayList<Uri> uris = new ArrayList<Uri>(emailSaved.size());
			for (File f: emailSaved) {
				uris.add(Uri.fromFile(f));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			// single attachment
			File f = emailSaved.get(0);
			if (intent.getType() == null) {
				String ext = FilePaths.getExtension(f.toString());
				if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
					intent.setType("image/jpeg");	
				} else {
					intent.setType("image/" + ext);
				}
			}
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		}
	}
	
	/**
	 * Start NOW process to share as an image
	 */
	private void doShare()
	{
		goalStack.push(Goal.share);
		if (!saveNow()) {
			// The delegate may veto the share. The intent is cleared and the goal popped either
			// way.
			if (delegate.shouldDoGoal(this, emailSaved)) {
				// Only the first cached file is shared.
				ShareUtils.shareImage(activity, emailSaved.get(0),shareIntent,shareParams);
			}
			shareIntent = null;
			goalStack.pop();
		}
	}
	
	/**
	 * Start NOW process to save to pictures
	 */
	public void save() {
		goalStack.push(Goal.save);
		if (!saveNow()) {
			// already saved
			goalStack.pop();
			DialogUtils.makeToast(R.string.toast_already_saved);
		}
	}
	
	/**
	 * Start NOW process to facebook
	 */
	public void facebook(String url) {
		if (checkInternetConnection()) {
			goalStack.push(Goal.facebook);
			goalStack.pop();
		}
	}
	
	/**
	 * Start NOW process to send via e-mail
	 * @param subject
	 * @param body
	 */
	public void email(String subject, String body) {
		if (checkInternetConnection() && checkHasEmail()) {
			goalStack.push(Goal.email);
			this.subject = subject;
			this.body = body;
			if (!saveNow()) {
				if (delegate.shouldDoGoal(this, emailSaved)) {
					ShareUtils.shareEmail(activity, emailSaved,subject,body);
				}
				this.subject = null;
				this.body = null;
				goalStack.pop();
			}
		}
	}
	
	/**
	 * Start NOW process to share as an image;
	 * Intent will be extracted from the shareIntent passed to setShareIntent
	 * CharSequence parameters will be added as EXTRA_TEXT
	 */
	public void share(CharSequence ... texts) {
		shareParams = texts;
		doShare();
		shareParams = null;
	}
	
	public void resetSaves()
	{
		saved = null;
		emailSaved.clear();
	}
	
	@Override
	public void onSaveComplete(File f)
	{
		if (getGoal() == Goal.save) {
			saved = f;
		} else if (getGoal() == Goal.share) {
			// A share result replaces the whole list with the single new file.
			emailSaved.clear();
			emailSaved.add(f);
		}
		// A finished save ends its goal.
		if (getGoal() == null || getGoal() == Goal.save) {
			// done
			goalStack.pop();
		}
		if (getGoal() == Goal.share)
			doShare();
	}
}
