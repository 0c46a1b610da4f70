/*
 * Writes a Bitmap as a JPEG into a subfolder of the external storage's Pictures directory on a
 * background thread, then hands the written File to a listener on the UI thread. Callers set
 * context, bitmap, subDir, DEFAULT_PIC_NAME and onComplete before executing. saveImage picks the
 * target, writes it and broadcasts a media scan, and savedTo carries the outcome from the
 * background step to onPostExecute.
 */
package com.ralreria.libs.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<Void,Integer,Integer> {
	static final String TAG = SaveImageTask.class.getSimpleName();
	
	static public interface OnSaveCompleteListener {
		public void onSaveComplete(File savedTo);
	}
	
	
	public Context context;
	public OnSaveCompleteListener onComplete;
	public Bitmap bitmap;
	
	public File savedTo;
	
	/**
	 * Used as the whole file name when it ends in .jpg, and otherwise as the prefix of a numbered
	 * name.
	 */
	public String DEFAULT_PIC_NAME = "photo";
	public String subDir;
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			saveImage();
		} catch (IOException e) {
			e.printStackTrace();
			savedTo = null;
		}
		// The result is always 0. Callers learn the outcome from savedTo, which is null when
		// bitmap is null or the file could not be written.
		return 0;
	}
	
	@Override
	protected void onPostExecute (Integer i) {
		if (onComplete != null) {
			onComplete.onSaveComplete(savedTo);
		}
	}
	
	public void saveImage() throws IOException {
		if (bitmap == null) {
			Log.e(TAG, "bitmap must not be null - aborting saveImage task");
		} else {
			File photoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/" + subDir + "/");
			
			if (!(photoDir.exists() && photoDir.isDirectory()))
				photoDir.mkdirs();
			
			File destination;
			
			// With the default "photo" and with photo1.jpg and photo4.jpg present, the target
			// becomes photo5.jpg. A name like "cover.jpg" is used as is, and FileOutputStream
			// overwrites any existing file of that name.
			if (DEFAULT_PIC_NAME.endsWith(".jpg")) {
				destination = new File(photoDir, DEFAULT_PIC_NAME);
			} else {
				destination = findFileToSave(photoDir, DEFAULT_PIC_NAME, ".jpg");
			}
			
			// Assigned before the write, so that if the write fails, doInBackground's catch resets
			// it to null.
			savedTo = destination;
			
			Log.d("FinAct", "filepath: " + destination.getPath());
			
			FileOutputStream out = new FileOutputStream(destination);
			// A false return from compress closes the stream and becomes an IOException, so
			// savedTo ends as null.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				out.close();
				throw new IOException("Could not compress the picture");
			}
			out.close();
			
			new MediaScannerNotifier(context, destination).nop(); //broadcast saving of new file so it shows up in gallery
		}
	}
	
	// returns the next numbered file (startsWith + number + endsWith) after the highest one already in baseDir
	public static File findFileToSave(File baseDir, String startsWith, String endsWith) {
		File[] files = baseDir.listFiles(new PrefixSuffixFilter(startsWith, endsWith));
		
		int maxNum = 0;
		
		if (files != null) {
			for (File f : files) {
				try {
					// replaceAll takes regular expressions, so for example photo12.jpg leaves
					// "12". Names whose remainder is not an integer are skipped through the caught
					// NumberFormatException.
					maxNum = Math.max(maxNum, Integer.parseInt(f.getName().replaceAll("/", "").replaceAll(startsWith, "").replaceAll(endsWith, "")));
				} catch (NumberFormatException e) {}
			}
		}
		
		// If no file matches, maxNum stays 0 and the result is the prefix, then 1, then the
		// suffix.
		return new File(baseDir.getAbsolutePath() + "/" + startsWith + (maxNum + 1) + endsWith);
	}
	
	static class PrefixSuffixFilter implements FilenameFilter {
		final String startsWith;
		final String endsWith;
		
		PrefixSuffixFilter(String startsWith, String endsWith) {
			this.startsWith = startsWith;
			this.endsWith = endsWith;
		}
		
		@Override
		public boolean accept(File dir, String filename) {
			// Keeps the part after the last / or \. When neither is present, both indexes are -1
			// and the whole name is kept.
			String justName = filename.substring(Math.max(filename.lastIndexOf("/"), filename.lastIndexOf("\\")) + 1);
			return justName.startsWith(startsWith) && justName.endsWith(endsWith);
		}
		
	}
	
	/**
	 * Building an instance is what sends the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast; nop only
	 * logs.
	 */
	static public class MediaScannerNotifier {
	    public MediaScannerNotifier(Context context, File newFile) {
	         // Broadcasts the Intent to notify Media Scanner of new picture
	        Uri contentUri = Uri.fromFile(newFile);
	        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        mediaScanIntent.setData(contentUri);
	        context.sendBroadcast(mediaScanIntent);
	    }
	    
	    public void nop() {
	    	Log.d(TAG, "MediaScannerNotifier was ran");
	    }
	}
}
