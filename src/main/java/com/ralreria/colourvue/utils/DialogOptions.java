/*
 * Supplies the labels for dialog options as lazily loaded strings. Each accessor reads its string
 * from the app's resources on its first call, through the global context from AppKeys, and stores
 * it in a static field. If the resource is missing, the accessor logs the miss and stores a
 * built-in English label instead. Every later call returns the stored value without touching
 * resources, so a label is looked up at most once per process unless two first calls overlap. A
 * label resolved before a locale change stays as it was.
 */
package com.ralreria.colourvue.utils;

import android.content.res.Resources;
import android.util.Log;

import com.ralreria.colourvue.R;
import com.ralreria.utils.AppKeys;

public class DialogOptions {
	static final String TAG = DialogOptions.class.getSimpleName();
	/**
	 * Each of these caches holds null until its accessor first runs, and null is what triggers the
	 * resource lookup.
	 */
	private static String mMyPhoto = null;
	private static String mModel = null;
	private static String mGallery = null;
	private static String mCamera = null;
	private static String mFacebook = null;
	private static String mEmail = null;
	private static String mOther = null;
	private static String mCancel = null;

	/**
	 * Returns the cached label, loading it first when the cache is still null; the same pattern
	 * repeats in every accessor below.
	 */
	public static String myPhoto() {
		if (mMyPhoto == null) {
			try {
				mMyPhoto = AppKeys.getContext().getString(R.string.dialog_myphoto);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_myphoto in res");
				// The fallback is cached like a real resource value, so the lookup is not retried
				// on later calls.
				mMyPhoto = "My Photo";
			}
		}
		return mMyPhoto;
	}
	public static String model() {
		if (mModel == null) {
			try {
				mModel = AppKeys.getContext().getString(R.string.dialog_model);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_model in res");
				mModel = "Model";
			}
		}
		return mModel;
	}
	public static String gallery() {
		if (mGallery == null) {
			try {
				mGallery = AppKeys.getContext().getString(R.string.dialog_gallery);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_gallery in res");
				mGallery = "Gallery";
			}
		}
		return mGallery;
	}
	public static String camera() {
		if (mCamera == null) {
			try {
				mCamera = AppKeys.getContext().getString(R.string.dialog_camera);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_camera in res");
				mCamera = "Camera";
			}
		}
		return mCamera;
	}
	public static String facebook() {
		if (mFacebook == null) {
			try {
				mFacebook = AppKeys.getContext().getString(R.string.dialog_facebook);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_facebook in res");
				mFacebook = "Facebook";
			}
		}
		return mFacebook;
	}
	public static String email() {
		if (mEmail == null) {
			try {
				mEmail = AppKeys.getContext().getString(R.string.dialog_email);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_email in res");
				mEmail = "Email";
			}
		}
		return mEmail;
	}
	public static String other() {
		if (mOther == null) {
			try {
				mOther = AppKeys.getContext().getString(R.string.dialog_other);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_other in res");
				mOther = "Other...";
			}
		}
		return mOther;
	}
	public static String cancel() {
		if (mCancel == null) {
			try {
				mCancel = AppKeys.getContext().getString(R.string.dialog_cancel);
			} catch (Resources.NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_cancel in res");
				mCancel = "Cancel";
			}
		}
		return mCancel;
	}
}
