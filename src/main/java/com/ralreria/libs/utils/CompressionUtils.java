/*
 * Compresses and decompresses whole byte arrays with the zlib Deflater and Inflater, copying
 * output through a fixed-size buffer into a ByteArrayOutputStream. Both directions default to a
 * 1024-byte chunk. A larger buffer only means fewer loop passes, not different output.
 */
package com.ralreria.libs.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.io.IOUtils;

public class CompressionUtils {
	private static final String TAG = CompressionUtils.class.getSimpleName();
	private static final int BUFFER_SIZE = 1024;

	public static byte[] deflate(byte[] raw) {
		return deflate(raw, BUFFER_SIZE);
	}
	
	public static byte[] deflate(byte[] data, int buffer_size) {
		byte[] output = null;
		
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		// Calling finish() before the loop tells the Deflater all input is present, so finished()
		// eventually turns true and the loop ends.
		deflater.finish();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[buffer_size];
		while( ! deflater.finished() ) {
			int byteCount = deflater.deflate(buffer);
			baos.write(buffer, 0, byteCount);
		}
		// end() frees the native zlib state; the Deflater cannot be used after it.
		deflater.end();

		try {
			baos.close();
			output = baos.toByteArray();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(baos);
		}
		return output;
	}

	public static byte[] inflate(byte[] compressed) {
		return inflate(compressed, BUFFER_SIZE);
	}
	
	public static byte[] inflate(byte[] compressed, int buffer_size) {
		byte[] output = null;
		
		Inflater inflater = new Inflater();
		inflater.setInput(compressed);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[buffer_size];
			
			while( ! inflater.finished() ) {			
				int byteCount = inflater.inflate(buffer);
				// Truncated or dictionary-dependent input can never finish
				if( byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary()) ) break;
				baos.write(buffer, 0, byteCount);
			}			
		}
		catch( DataFormatException e ) {
			// On corrupt input the bytes inflated before the error are still returned below,
			// rather than null.
			Log.e(TAG, "Data was not compressed using Deflater.");
			e.printStackTrace();
		}
		inflater.end();

		try {
			baos.close();
			output = baos.toByteArray();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(baos);
		}		
		return output;
	}

}
