package com.ralreria.libs.facedetector;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ralreria.utils.AppKeys;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class OpenCVHelper
{
	static final String TAG = OpenCVHelper.class.getSimpleName();

	public static String exportAsset(String scheme)
	{
		if (scheme.startsWith("asset://"))
		{
			scheme = scheme.substring("asset://".length());
		}
		File targetDir = AppKeys.getContext().getDir("asset_export", Context.MODE_PRIVATE);
		File toFile = new File(targetDir, FilePaths.getBaseName(scheme));
		// The cache is keyed only by base name, so assets in different folders with the same file
		// name share one exported file.
		if (toFile.exists() && toFile.isFile())
		{
			return toFile.getAbsolutePath();
		}
		else
		{
			String toAbsPath = null;
			InputStream input = null;
			OutputStream output = null;
			try
			{
				input = AppKeys.getAssetManager().open(scheme, AssetManager.ACCESS_UNKNOWN);
				output = new FileOutputStream(toFile);
				IOUtils.copy(input, output);
				
				input.close();
				output.close();
				
				toAbsPath = toFile.getAbsolutePath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				toAbsPath = null;
			}
			finally
			{
				// Closes the streams again quietly so they are also released when the copy threw
				// before the explicit close calls.
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
			
			if (toAbsPath == null)
			{
				toFile.delete();
				Log.e(TAG, "Failed to export asset " + toFile.getAbsolutePath());
			}
			return toAbsPath;
		}
	}

	void proguardKeepClass()
    {
    }
}
