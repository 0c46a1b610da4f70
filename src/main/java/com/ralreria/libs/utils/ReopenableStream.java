package com.ralreria.libs.utils;

import android.content.res.AssetManager;

import com.ralreria.utils.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ReopenableStream {
	public abstract InputStream reopen() throws IOException;
	public abstract String getFilePath();
	// Path without the asset:// prefix
	public abstract String getFilePathWothoutAsst();
	

	public static ReopenableStream createReopenable(String filePath) {
		// Uses the application context's AssetManager, so AppKeys must already hold a context when
		// this is called.
		return createReopenable(filePath, AppKeys.getContext().getAssets());
	}
	
	public static ReopenableStream createReopenable(String filePath, AssetManager assets) {
		ReopenableStream stream;
		
		if( filePath.startsWith("asset://") ) {
			stream = new AssetReopenableStream(assets, filePath);
		}
		else {
			String fileName = null;
			
			if( filePath.startsWith("file://") ) {
				fileName = filePath.substring("file://".length());
			}
			else {
				fileName = filePath;
			}
			
			stream = new FileReopenableStream(fileName);
		}
		
		return stream;
	}
	
	public static class AssetReopenableStream extends ReopenableStream {
		AssetManager assets = null;
		String fileName = null;
		
		public void setAssetManager(AssetManager assets) {
			this.assets = assets;
		}
		
		public void setAsset(String asset) {
			// The name is stored as given, without the prefix stripping the two-argument
			// constructor does.
			this.fileName = asset;
		}
		
		/**
		 * This form needs setAssetManager and setAsset before reopen; a missing name makes reopen
		 * throw NullPointerException.
		 */
		public AssetReopenableStream() {}
		
		public AssetReopenableStream(AssetManager assets, String fileName) {
			this.assets = assets;
			// Stripping here keeps getFilePath from doubling the prefix.
			this.fileName = fileName.startsWith("asset://") ? fileName.substring("asset://".length()) : fileName;
		}
		
		@Override
		public InputStream reopen() throws IOException {
			if( this.fileName == null ) throw new NullPointerException("asset file is null");
			
			InputStream inStream = assets.open( fileName );
			return inStream;
		}
		
		@Override
		public String getFilePath() {
			return "asset://"+ fileName;
		}
		
		@Override
		public String getFilePathWothoutAsst() {
			return fileName;
		}
	}
	
	public static class FileReopenableStream extends ReopenableStream {
		File file;
		
		public FileReopenableStream(File f) {
			this.file = f;
		}
		
		public FileReopenableStream(String f) {
			this( new File(f) );
		}
		
		@Override
		public InputStream reopen() throws IOException {
			if( file == null ) throw new NullPointerException("file is null");
				
			InputStream inStream = new FileInputStream(file);
			return inStream;
		}
		@Override
		public String getFilePath() {
			// Both path getters return the absolute path, so a relative name is resolved against
			// the current working directory.
			return this.file.getAbsolutePath();
		}
		
		@Override
		public String getFilePathWothoutAsst() {
			return this.file.getAbsolutePath(); 
		}
	}
	
}
