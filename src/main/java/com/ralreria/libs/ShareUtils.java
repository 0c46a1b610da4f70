/*
 * Builds and launches Android send intents that share image files, compressed bitmaps and email
 * text. For an image file, the MIME type comes from the file's extension and the file goes into
 * EXTRA_STREAM as a file URI. If the intent names no package, it is wrapped in a chooser. The
 * Bitmap overloads first write a JPEG temp file into the app's external files directory and keep
 * it in tempFile1, which onResume releases. shareWithApplication asks the package manager which
 * activities accept the intent and pins the intent to one whose class name starts with a keyword;
 * the per-app helpers only pass fixed keywords.
 */
package com.ralreria.libs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
	private static final String TAG = null;

	/**
	 * Holds the last temp JPEG written by a Bitmap overload; each such call overwrites the
	 * reference, so only the newest file is tracked.
	 */
	static File tempFile1 = null;

	/**
	 * Meant to run when the host activity resumes: it schedules the tracked file for deletion at
	 * VM exit instead of deleting it now, then clears the reference so a later resume does
	 * nothing.
	 */
	static public void onResume() {
		if (tempFile1 != null)
			tempFile1.deleteOnExit();
		tempFile1 = null;
	}

	/**
	 * saves image to external file and show share intent
	 */
	@Deprecated
	static public void shareImage(Activity activity, Bitmap image) {
		try {
			// createTempFile inserts generated characters between the "share" prefix and the
			// ".jpg" suffix, so repeated shares get distinct names.
			tempFile1 = File.createTempFile("share", ".jpg", AppKeys
					.getContext().getExternalFilesDir(null));
			FileOutputStream out1 = new FileOutputStream(tempFile1);
			try {
				// Quality 80 on the 0 to 100 JPEG scale; the finally block closes the stream even
				// if compress throws.
				image.compress(Bitmap.CompressFormat.JPEG, 80, out1);
			} finally {
				out1.close();
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile1));
			Log.d(TAG, "device model = [" + DeviceInfo.getDeviceModel().toLowerCase() + "]");
			activity.startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} catch (OutOfMemoryError e) {
		}
	}

	static public void shareImage(Activity activity, File image) {
		shareImage(activity, image, null);
	}

	static public void shareImage(Activity activity, File image, Intent shareIntent) {
		if (shareIntent == null)
			shareIntent = new Intent(Intent.ACTION_SEND);
		// Extension to MIME type, for example "pic.JPG" gives image/jpeg and "pic.png" gives
		// image/png; any other extension is used verbatim after "image/".
		String ext = FilePaths.getExtension(image.toString());
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
			shareIntent.setType("image/jpeg");
		else
			shareIntent.setType("image/" + ext);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		// A caller that sets a package on its own intent goes straight to that app; otherwise the
		// user picks a target from the chooser.
		if (shareIntent.getPackage() == null) {
			shareIntent = Intent.createChooser(shareIntent, "Share");
		}
		activity.startActivity(shareIntent);
	}
	
	/**
	 * Sets only the MIME type using the same extension rule; the caller still has to attach the
	 * stream.
	 */
	static public void setImage(Intent shareIntent, File image) {
		String ext = FilePaths.getExtension(image.toString());
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
			shareIntent.setType("image/jpeg");
		else
			shareIntent.setType("image/" + ext);
	}

	/**
	 * extras are key/value pairs: each even index is cast to a String key and the next element is
	 * its value, e.g. (EXTRA_TEXT, "hi"), so the array length must be even. A type the caller
	 * already set is kept rather than derived.
	 */
	static public void shareImage(Activity activity, File image, Intent shareIntent, CharSequence ... extras) {
		if (shareIntent == null) {
			shareIntent = new Intent(Intent.ACTION_SEND);
		}
		if (shareIntent.getType() == null) {
			String ext = FilePaths.getExtension(image.toString());
			if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
				shareIntent.setType("image/jpeg");
			else 
				shareIntent.setType("image/" + ext);
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		
		// The null check on extras lets callers pass an explicit null array as well as no varargs.
		for (int i = 0; extras != null && i < extras.length; i += 2) {
			shareIntent.putExtra((String)extras[i], extras[i+1]);
		}
		
		if (shareIntent.getPackage() == null) {
			shareIntent = Intent.createChooser(shareIntent, "Share");
		}
		
		activity.startActivity(shareIntent);
	}
	
	@Deprecated
	static public void shareEmail(Activity activity, Bitmap image, String subject, String textBody) {
		try {
			tempFile1 = File.createTempFile("share", ".jpg", activity.getExternalFilesDir(null));
			FileOutputStream out1 = new FileOutputStream(tempFile1);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 80, out1);
			} finally {
				out1.close();
			}
			shareEmail(activity, tempFile1, subject, textBody);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} catch (OutOfMemoryError e) {}
	}
	
	static public void shareEmail(Activity activity, File image, String subject, String textBody) {
		ArrayList<File> images = new ArrayList<File>();
		images.add(image);
		shareEmail(activity, images, subject, textBody);
	}
	
	/**
	 * Attaches every file as one URI in a parallel list under EXTRA_STREAM with
	 * ACTION_SEND_MULTIPLE. Html.fromHtml turns the HTML body into styled text. No chooser is
	 * created, so the system's own resolution decides the target.
	 */
	static public void shareEmail(Activity activity, ArrayList<File> images, String subject, String textBody) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textBody));
		
		ArrayList<Uri> uris = new ArrayList<Uri>(images.size());
		for (File f : images) {
			uris.add(Uri.fromFile(f));
		}
		
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);		
		activity.startActivity(emailIntent);
	}
	
	/**
	 * Text-only variant: no attachment and ACTION_SEND instead of the multiple form.
	 */
	static public void shareEmail(Activity activity, String subject, String textBody) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textBody));
		activity.startActivity(emailIntent);
	}

	static public boolean supportShareWithApplication(String appKeyword) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "abc");
		sendIntent.setType("image/jpeg");
		// no lookup of installed applications is made; always reports unsupported
		return false;
	}

	static public boolean supportTwitter() {
		return supportShareWithApplication("com.twitter");
	}
	
	static public boolean supportFacebook() {
		return supportShareWithApplication("com.facebook");
	}
	
	static public boolean supportInstagram() {
		return supportShareWithApplication("com.instagram");
	}
	
	static public boolean supportPinterest() {
		return supportShareWithApplication("com.pinterest");
	}
	
	static public boolean shareWithApplication(Activity activity, String appKeyword, File image, CharSequence ... text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// One text element becomes EXTRA_TEXT; more elements must form key/value pairs, e.g.
		// (EXTRA_SUBJECT, "s", EXTRA_TEXT, "t"), or a RuntimeException is thrown before anything
		// is launched.
		if (text != null && text.length > 0) {
			if (text.length == 1)
				shareIntent.putExtra(Intent.EXTRA_TEXT, text[0]);
			else {
				if (text.length % 2 != 0)
					throw new RuntimeException("CharSequence array size must be multiple of 2");
				for (int i = 0; i < text.length; i += 2) {
					shareIntent.putExtra((String)text[i], text[i+1]);
				}
			}
			shareIntent.setType("plain/html");
		}
		// The image is attached only if the path is an existing regular file, and its image type
		// then replaces the text type set above.
		if (image != null && image.isFile()) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
			String ext = FilePaths.getExtension(image.toString());
			if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
				shareIntent.setType("image/jpeg");
			else
				shareIntent.setType("image/" + ext);
		}
		boolean success = false;
		// With a null or empty keyword the intent is launched as built, with no package lookup and
		// no chooser.
		if (TextUtils.isEmpty(appKeyword))
			success = true;
		else {
			PackageManager pm = AppKeys.getContext().getPackageManager();
			List<ResolveInfo> act_list = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// The loop does not stop at the first hit, so the last matching activity in query
			// order wins. The match is on the activity class name, not the package name.
			for (int i = 0; i < act_list.size(); i++) {
				ResolveInfo info = act_list.get(i);
				if (info.activityInfo.name.startsWith(appKeyword)) {
					shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					success = true;
				}
			}
		}
		// When nothing matched, nothing is started; the failure is only logged and returned as
		// false so callers can retry with another keyword.
		if (success) {
			activity.startActivity(shareIntent);
		} else {
			Log.e(TAG, "Could not find share-able application with keyword " + appKeyword);
		}
		return success;
	}
	
	static public void shareTwitter(Activity activity, File image, CharSequence ... text) {
		shareWithApplication(activity, "com.twitter", image, text);
	}
	
	static public void shareFacebook(Activity activity, File image, CharSequence ... text) {
		// The narrower keyword is tried first, and the broader prefix only when it found no
		// activity.
		if (!shareWithApplication(activity, "com.facebook.katana", image, text))
			// fall back to any Facebook share activity
			shareWithApplication(activity, "com.facebook", image, text);
	}
	
	static public void shareInstagram(Activity activity, File image, CharSequence ... text) {
		shareWithApplication(activity, "com.instagram", image, text);
	}
	
	static public void sharePinterest(Activity activity, File image, CharSequence ... text) {
		shareWithApplication(activity, "com.pinterest", image, text);
	}
}
