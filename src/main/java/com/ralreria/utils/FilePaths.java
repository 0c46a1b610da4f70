package com.ralreria.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralreria.libs.utils.AssertUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public final class FilePaths {

	private final static String TAG = "FilePaths";

	/**
	 * Logs an error on every call, and only installs the context when AppKeys has none, so an
	 * existing context is never replaced.
	 */
	@Deprecated
	public static void setContext(Context context) {
		Log.e(TAG, "You should not use FilePaths.setContext()");
		if (AppKeys.getContext() == null) AppKeys.setContext(context);
	}

	public static Context getContext() { return AppKeys.getContext(); }

	/**
	 * Prefers the MediaStore DATA value from getPath and falls back to the raw URI path when the
	 * query yields null, for example for a provider without that column.
	 */
	public static String pathFromURI(Uri uri) {
		String filemanagerstring = uri.getPath();
		String selectedImagePath = getPath(uri);
		String file_path = (selectedImagePath != null) ? selectedImagePath : filemanagerstring;
		return file_path;
	}

	/**
	 * Queries only the DATA column and returns the first row's value. It returns null for a null
	 * URI, for a query that throws IllegalArgumentException, for a missing cursor or for zero
	 * rows, and the cursor is closed on each of these paths.
	 */
	@SuppressWarnings("deprecation")
	private static String getPath(Uri uri) {
		if (uri == null) return null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = AppKeys.getContext().getContentResolver().query(uri, projection, null, null, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, "Column " + projection[0] + " cannot be found in " + uri.toString());
		}
		if ( cursor != null ) {
			try {
				if (cursor.getCount() == 0) return null;
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// The cursor starts before the first row, so it must be moved there before
				// getString can read.
				cursor.moveToFirst();
				if (cursor.getCount() == 0) return null;
				if (cursor.getColumnCount() <= column_index) return null;
				return cursor.getString(column_index);
			} finally {
				// Wrapping the cursor lets IOUtils.closeQuietly, which takes a Closeable, close it
				// and swallow any close error.
				IOUtils.closeQuietly(new CursorCloser(cursor));
			}
		} else {
			IOUtils.closeQuietly(new CursorCloser(cursor));
			return null;
		}
	}

	/**
	 * Adapter around a cursor that may be null; close does nothing in that case.
	 */
	static class CursorCloser implements Closeable {
		final Cursor cursor;
		CursorCloser(Cursor cur) { cursor = cur; }

		@Override
		public void close() throws IOException {
			if (cursor != null) cursor.close();
		}
	}

	public static InputStream openInput(String filepath) throws IOException {
		if (filepath.startsWith("file://")) {
			return new FileInputStream(filepath.substring("file://".length()));
		}
		if (filepath.startsWith("asset://")) {
			return AppKeys.getContext().getAssets().open(filepath.substring("asset://".length()));
		}
		// Only schemes made of letters and digits match, so a scheme containing '+', '-' or '.' is
		// opened as a plain file path.
		if (filepath.matches("^[a-zA-Z0-9]+:\\/\\/.*$")) {
			return AppKeys.getContext().getContentResolver().openInputStream(Uri.parse(filepath));
		}
		return new FileInputStream(filepath);
	}

	public static File getFile(String filename) {
		return new File(getDefaultSaveDirectory(), filename);
	}

	/**
	 * The external app files directory is used only when write permission is held. Otherwise the
	 * internal files directory is used, and a RuntimeException is thrown if neither exists.
	 */
	public static File getDefaultSaveDirectory() {
		File dir = getContext().getExternalFilesDir(null);
		if (!AppKeys.hasWritePermission()) dir = null;
		if (dir == null) dir = getContext().getFilesDir();
		if (dir == null) throw new RuntimeException("Cannot find a valid directory assigned to this app.");
		return dir;
	}

	/**
	 * Returns initialName_N, where N is one more than the largest number found on sibling files
	 * named initialName_something (extensions ignored), or initialName_1 when none match. With
	 * "Photo_2.png" and "Photo_7.jpg" present, "Photo" gives "Photo_8". The result carries no
	 * extension or directory.
	 */
	public static String getNextAvailableFilename(File dir, String initialName) {
		if (dir == null) throw new NullPointerException("Directory is null");
		if (!dir.isDirectory()) throw new IllegalArgumentException("File dir is not a directory");
		if (initialName == null || initialName.length() == 0) {
			initialName = "NewFile";
		}
		int lastNumber = 1;
		File[] subfiles = dir.listFiles();
		if (subfiles != null) {
			for (File f : subfiles) {
				String fileName = removeExtension(f.getName());
				int indexUnderscore = fileName.lastIndexOf("_");
				// Skips names with no underscore or with only a leading one.
				if (indexUnderscore <= 0) continue;
				if (!fileName.substring(0, indexUnderscore).equals(initialName)) continue;
				// Runs of non-digits become spaces, so the last digit run anywhere in the name is
				// taken. "Photo_12" gives 12, and "Photo_abc" splits to an empty array and is
				// skipped.
				String[] numbers = fileName.replaceAll("[^0-9]+", " ").split(" ");
				if (numbers == null || numbers.length == 0) continue;
				// A digit run beyond int range makes parseInt throw NumberFormatException out of
				// the method.
				int possibleLastNumber = Integer.parseInt(numbers[numbers.length - 1]);
				if (possibleLastNumber >= lastNumber) lastNumber = possibleLastNumber + 1;
			}
		}
		String newName = initialName + "_" + lastNumber;

		//make sure filename does not exist
		File testFile = new File(newName);
		AssertUtils.assertOn(!testFile.exists(), "oh no file exists");

		return newName;
	}

	/**
	 * A dot counts only when it comes after the last slash, so "dir.v1/file" has no extension
	 * while "a.tar.gz" does.
	 */
	public static boolean hasExtension(String filepath) {
		int lastDotIdx = filepath.lastIndexOf(".");
		int slashIdx = filepath.lastIndexOf("/");
		return (lastDotIdx != -1 && (slashIdx < 0 || slashIdx <= lastDotIdx));
	}

	/**
	 * Uses ImageFilter's last-suffix, lower-cased extension, which is never null, rather than this
	 * class's getExtension.
	 */
	public static boolean isImageFile(String filepath) {
		String ext = ImageFilter.getExtension(filepath);
		return (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg"));
	}

	/**
	 * Strips only the last suffix: "a.tar.gz" becomes "a.tar".
	 */
	public static String removeExtensionLevel(String filepath) {
		int lastDotIdx = filepath.lastIndexOf(".");
		int slashIdx = filepath.lastIndexOf("/");
		if (lastDotIdx != -1 && (slashIdx < 0 || slashIdx <= lastDotIdx)) return filepath.substring(0, lastDotIdx);
		return filepath;
	}

	/**
	 * Repeats single-level stripping until no dot follows the last slash: "a.tar.gz" becomes "a",
	 * and ".hidden" becomes the empty string.
	 */
	public static String removeExtension(String filepath) {
		while (hasExtension(filepath)) {
			filepath = removeExtensionLevel(filepath);
		}
		return filepath;
	}

	/**
	 * Removes every existing suffix before appending the new one: "photo.tar.gz" with ".png" gives
	 * "photo.png". An empty extension makes substring(0, 1) throw.
	 */
	public static String setExtension(String filepath, String extension) {
		//setting extension adds the '.' for you
		if (extension.substring(0, 1).equals(".")) extension = extension.substring(1);
		return removeExtension(filepath) + "." + extension;
	}

	/**
	 * Leading dots of the base name are skipped, so ".profile" yields null. Everything after the
	 * first remaining dot is returned, so "dir/a.tar.gz" gives "tar.gz". A name with no dot, or
	 * one ending in a dot such as "a.", gives null.
	 */
	public static String getExtension(String filepath) {
		int start = filepath.lastIndexOf("/") + 1;
		if (start < 0) start = 0;
		while (start < filepath.length() && filepath.substring(start, start + 1).equals(".")) {
			start++;
		}
		int index = filepath.indexOf(".", start);
		if (index >= 0 && index < filepath.length() - 1) {
			return filepath.substring(index + 1);
		} else return null;
	}

	/**
	 * lastIndexOf plus one is never negative, so the text after the last slash is returned, or the
	 * whole string when there is no slash.
	 */
	public static String getBaseName(String filepath) {
		int index = filepath.lastIndexOf("/") + 1;
		if (index >= 0) {
			return filepath.substring(index);
		} else return filepath;
	}

	/**
	 * Deletes each file in directory whose name, minus its last suffix, equals the base of
	 * baseFilepath, ignoring case. For "photo.png" this removes "Photo.jpg" but not
	 * "photo.tar.gz", whose base is "photo.tar". It returns the number actually deleted, or 0 when
	 * the directory cannot be listed.
	 */
	public static int deleteBaseNames(String directory, String baseFilepath) {
		if (baseFilepath.startsWith("file://"))
			baseFilepath = baseFilepath.substring("file://".length());

		BaseNameFilter filter = new BaseNameFilter();
		filter.setBaseName(BaseNameFilter.removeExtension(baseFilepath));

		File curFile = new File(directory);
		int numFiles = 0;

		File[] matchedFiles = curFile.listFiles(filter);
		if (matchedFiles == null) return 0;
		else {
			for(File matched : matchedFiles) {
				if (matched.delete()) {
					numFiles++;
					Log.d(TAG, "Deleted " + matched.getAbsolutePath());
				} else {
					Log.d(TAG, "Failed to delete " + matched.getAbsolutePath());
				}
			}
			return numFiles;
		}
	}

	/**
	 * Splits the path into parent directory and file name for the overload above, which compares
	 * names only.
	 */
	public static int deleteBaseNames(String filepath) {
		File curFile = new File(filepath);
		return deleteBaseNames(curFile.getParent(), curFile.getName());
	}

	/**
	 * Prefers the external cache and falls back to the internal one; the result can still be null
	 * if both are unavailable.
	 */
	public static File getCacheDir() {
		Context context = AppKeys.getContext();
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir;
	}

	/**
	 * Deletes both cache directories themselves, not just their contents. Any exception, such as
	 * from a missing context, is swallowed and ends the cleanup at that point.
	 */
	public static void cleanCacheDirs() {
		Context context = AppKeys.getContext();
		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null && cacheDir.isDirectory()) deleteDir(cacheDir);
			cacheDir = context.getExternalCacheDir();
			if (cacheDir != null && cacheDir.isDirectory()) deleteDir(cacheDir);
		} catch (Exception e) {

		}
	}

	/**
	 * Works depth-first because File.delete removes only empty directories. It stops at the first
	 * child that fails to delete, leaving the remaining entries in place, and it also deletes a
	 * plain file passed directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (String child: children) {
					if (!deleteDir(new File(dir, child))) {
						return false;
					}
				}
			}
		}
		return dir != null && dir.delete();
	}

	/**
	 * Deletes the whole tree and then recreates the directory empty. On failure, deletion may be
	 * partial and the directory is not recreated.
	 */
	public static boolean deleteDirContents(File dir) {
		if (dir == null) return false;
		boolean worked = deleteDir(dir);
		if (worked) dir.mkdir();
		return worked;
	}

	/**
	 * Tries a rename first. If that fails, it falls back to copying and then deleting the source.
	 * It still returns true when the copy succeeds but the source cannot be deleted, leaving both
	 * files.
	 */
	public static boolean moveFile(File src, File dst) {
		boolean success = src.renameTo(dst);

		if (!success) {
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);

				// Set before copying so that either catch can reset it to false.
				success = true;

				try {
					IOUtils.copy(inStream, outStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			} finally {
				IOUtils.closeQuietly(inStream);
				IOUtils.closeQuietly(outStream);
			}
			if (success) {
				boolean deleted = src.delete();
				if (!deleted) {
					Log.e(TAG, "when moving could not delete file " + src);
				}
			} else {
				Log.e(TAG, "when moving could not delete file " + src);
			}
		}
		return success;
	}

	public static boolean copyAssetToFile(String filepath, File dstFile) {
		boolean success = false;
		if (filepath == null || filepath.length() == 0) return false;
		if (filepath.startsWith("asset://")) {
			filepath = filepath.substring("asset://".length());
		}
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			if (dstFile.exists() && !dstFile.isFile()) {
				throw new IOException(dstFile.getPath() + " must be a file.");
			}

			inStream = AppKeys.getAssetManager().open(filepath);
			outStream = new FileOutputStream(dstFile);

			IOUtils.copy(inStream, outStream);

			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		if (!success) dstFile.delete();
		return success;
	}

	/**
	 * AssetManager.list returns an empty array for a file or a missing path, so only non-empty
	 * asset directories count.
	 */
	public static boolean isAssetDirectoryWithContents(String filepath) {
		if (filepath == null || filepath.length() == 0) return false;
		String[] contents = null;
		if (filepath.startsWith("asset://")) {
			filepath = filepath.substring("asset://".length());
		}
		try {
			contents = AppKeys.getAssetManager().list(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (contents != null && contents.length != 0);
	}

	/**
	 * Recurses into non-empty asset subdirectories. Other entries are copied only if getExtension
	 * finds a suffix, so extensionless names and dotfiles are skipped. It returns false for an
	 * empty or missing source, a destination that is not a directory, an interrupt, or the first
	 * failed child, and it keeps the copies made earlier.
	 */
	public static boolean copyAssetDirToDir(String filepath, File dirFile) {
		boolean success = false;
		if (filepath == null || filepath.length() == 0) return false;
		if (dirFile == null) return false;
		// mkdir creates one level only; if it fails, the isDirectory check below returns false.
		if (!dirFile.exists()) { //if it does exist, method have code to verify it is a directory
			dirFile.mkdir();
		}
		if (filepath.startsWith("asset://")) {
			filepath = filepath.substring("asset://".length());
		}
		String[] contents = null;
		try {
			contents = AppKeys.getAssetManager().list(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (contents == null || contents.length <= 0) return false;
		if (!dirFile.isDirectory()) return false;

		success = true;

		for (String name: contents) {
			//if wanted to cancel
			if (Thread.currentThread().isInterrupted()) return false;

			String assetFilepath = filepath + "/" + name;
			if (isAssetDirectoryWithContents(assetFilepath)) {
				File newDir = new File(dirFile, name);
				success = copyAssetDirToDir(assetFilepath, newDir);
			} else {
				if (getExtension(name) == null) {
					Log.d(TAG, "No extension found. Skipping asset: " + assetFilepath);
					continue;
				}

				File newFile = new File(dirFile, name);
				success = copyAssetToFile(assetFilepath, newFile);
			}
			if (!success) return false;
		}

		return success;
	}

	/**
	 * Returns true without copying when both File objects compare equal, because opening the
	 * output would truncate the source before it is read. Any failure deletes the destination.
	 */
	public static boolean copyFileToFile(File srcFile, File dstFile) {
		boolean success = false;
		if (srcFile.equals(dstFile)) {
			Log.d(TAG, "Same file: " + srcFile.getPath() + " and " + dstFile.getPath());
			return true;
		}
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			if (dstFile.exists() && !dstFile.isFile()) {
				throw new IOException(dstFile.getPath() + " must be a file.");
			}
			if (!srcFile.isFile()) {
				throw new IOException(srcFile.getPath() + " must exist and be a file.");
			}

			inStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(dstFile);

			IOUtils.copy(inStream, outStream);

			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		if (!success) dstFile.delete();
		return success;
	}

	/**
	 * Mirrors copyAssetDirToDir for the filesystem. Entries that are neither files nor directories
	 * are ignored, and an interrupt or the first failed child ends the copy with false.
	 */
	public static boolean copyDirToDir(File srcDirFile, File dstDirFile) {
		boolean success = false;
		if (srcDirFile == null || dstDirFile == null) return false;
		if (!dstDirFile.exists()) { //if it does exist, method have code to verify it is a directory
			dstDirFile.mkdir();
		}
		if (!srcDirFile.isDirectory() || !dstDirFile.isDirectory()) return false;

		success = true;

		File[] contents = srcDirFile.listFiles();
		if (contents != null) for (File file: contents) {
			//if wanted to cancel
			if (Thread.currentThread().isInterrupted()) return false;

			if (file.isDirectory()) {
				File newDir = new File(dstDirFile, file.getName());
				success = copyDirToDir(file, newDir);
			} else if (file.isFile()) {
				File newFile = new File(dstDirFile, file.getName());
				success = copyFileToFile(file, newFile);
			}
			if (!success) return false;
		}
		return success;
	}
    public static class ImageFilter implements FileFilter {

        /**
         * The greedy pattern removes everything through the last dot: "a.b.PNG" gives "png". A
         * name with no dot is returned whole, lower-cased.
         */
        public static String getExtension(String filename) {
            return filename.replaceAll(".*\\.", "").toLowerCase(Locale.US);
        }

        public boolean accept(File f) {
            String name = f.getName();

            if(name == null || name.equals("")) {
                return false;
            }

            String srcExt = getExtension(name);
            if(srcExt.equals("png") || srcExt.equals("jpg") || srcExt.equals("jpeg")) {
                return true;
			} else return false;
		}
	}

    /**
     * setBaseName must be called before accept; while baseName is null, equals is false and
     * nothing is accepted.
     */
    public static class BaseNameFilter implements FileFilter {
        private String baseName;

        /**
         * Strips only the last suffix, and only when the dot is not the first character, so ".png"
         * stays ".png".
         */
        public static String removeExtension(String filename) {
            int dotIndex = filename.lastIndexOf(".");
            if (dotIndex > 0) return filename.substring(0, dotIndex);
            return filename;
        }

        public void setBaseName(String newBaseName) {
            baseName = newBaseName.toLowerCase(Locale.US);
        }

        public boolean accept(File f) {
            String name = f.getName();
            return (name != null && name.length() > 0 &&
                removeExtension(name).toLowerCase(Locale.US).equals(baseName));
		}
	}

	public static boolean isFileUrl(String filepath) {
		return (filepath.startsWith("file://") || filepath.startsWith("/") || filepath.indexOf(":") < 0);
	}

	public static boolean isAssetUrl(String filepath) {
		return filepath.startsWith("asset://");
	}

	public static String getPathComponent(String filepath) {
		int colonIndex = filepath.indexOf("://");
		if (colonIndex >= 0) {
			return filepath.substring(colonIndex + 3);
		}
		return filepath;
	}

	public static boolean assetExists(String filepath) {
		return false;
	}

	/**
	 * Filesystem paths are checked on disk. Asset URLs give true for a non-empty asset directory
	 * and otherwise the result of assetExists. Other schemes give false.
	 */
	public static boolean urlPathExists(String filepath) {
		if (isFileUrl(filepath)) {
			return new File(getPathComponent(filepath)).exists();
		} else if (isAssetUrl(filepath)) {
			if (isAssetDirectoryWithContents(filepath)) return true;
			else return assetExists(filepath);
		} else {
			return false;
		}
	}

	public static String[] list(String filepath) {
		if (filepath.startsWith("asset://")) {
			try {
				String[] result = AppKeys.getAssetManager().list(getPathComponent(filepath));
				if (result.length == 0) {
					return null;
				}
				String[] output = new String[result.length];
				int k = 0;
				for (String fname : result) {
					output[k++] = filepath + "/" + fname;
				}
				return output;
			} catch (IOException e) {
				return null;
			}
		}

		if (!isFileUrl(filepath)) return null;

		String pathComponent = getPathComponent(filepath);

		File dir = new File(pathComponent);
		String[] result = dir.list();
		if (result == null || result.length == 0) return null;
		String[] output = new String[result.length];
		int k = 0;
		for (String fname : result) {
			output[k++] = pathComponent + "/" + fname;
		}
		return output;
	}

}
